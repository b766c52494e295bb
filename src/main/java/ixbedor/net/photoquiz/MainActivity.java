/*
 * Runs the main screen of the photo quiz. At startup it reads settings and the photo list into a
 * shared static Stack, then sets up the buttons, the delay seek bar and the column and row
 * spinners from FileHandler's static delay, cols and rows. While the activity is resumed,
 * PeriodicTask delivers timed messages to matrixHandler. matrixHandler calls drawView.showPhoto
 * with the stack and grid size and schedules the next tick only while showPhoto returns more than
 * 1. onPause writes settings back, stops the timer and detaches the handler. Ads are loaded only
 * for the LITE type.
 */
package ixbedor.net.photoquiz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Ties requestPermissions to onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int myRequestCode = 4711;

    /**
     * The photo list and firstRun are static, so they outlive a single activity instance; a
     * recreated activity reuses the list instead of scanning again.
     */
    private static Stack stack = new Stack();
    private PeriodicTask pTask = new PeriodicTask();
    private matrixHandler matrixHandler = new matrixHandler();
    private FileHandler fhand;
    private DrawView drawView;
    private ProgressBar circle;
    private Button buttonFilename;
    private Button buttonPathname;
    private Button buttonNewPicture;
    private Button buttonAllTiles;
    private Button buttonNextTile;
    private Button buttonDelayValue;
    private SeekBar progress;
    private Spinner spinnerX;
    private Spinner spinnerY;
    private String imText = "Image";
    private String ofText = "of";
    private String loadText1 = "Search all Photos";
    private String loadText2 = "Load new Photo";

    private int saveColor;
    /**
     * Bounds of the picture delay in milliseconds; the seek bar works in offsets from progressMin.
     */
    private int progressMin = 100;
    private int progressMax = 5000;
    private static boolean firstRun = true;
    /**
     * Set only by doReadSettings and checked by doWriteSettings and doReadPhotoDir.
     */
    private boolean readDataSuccess = false;

    private PermStack permStack = null;

    static final int ORANGE = 0xffff8000;

    //---------------------------------------------------------------------------

    private void doReadSettings() {
        // Reads the stored settings from the app's private files directory; any exception clears
        // readDataSuccess instead of being passed on.
        try {
            String dirpath = getFilesDir().getAbsolutePath();
            fhand.readSettings(dirpath);
            readDataSuccess = true;
        } catch (Exception e) {
            readDataSuccess = false;
            e.printStackTrace();
        }
    }   //doReadSettings

    //---------------------------------------------------------------------------

    private void doWriteSettings() {
        try {
            // Writing only after a successful read means a failed read never replaces the stored
            // settings with the in-memory values.
            if(readDataSuccess) {
                String dirpath = getFilesDir().getAbsolutePath();
                fhand.writeSettings(dirpath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   //doWriteSettings

    //---------------------------------------------------------------------------

    private void doReadPhotoDir() {
        // Scans the photo directory at most once per process, and only after the settings were
        // read; if the read failed, firstRun stays true, so a later call after a permission grant
        // can still scan.
        if(readDataSuccess && firstRun) {
            firstRun = false;
            Toast toast = Toast.makeText(this, getString(R.string.loadText1), Toast.LENGTH_SHORT);
            toast.show();

            try {
                String dirpath = getFilesDir().getAbsolutePath();
                // Fills the static stack that matrixHandler later passes to showPhoto.
                fhand.readPhotoDir(dirpath, stack);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }   //doReadPhotoDir

    //---------------------------------------------------------------------------
    private void initButtons() {
        // Needs drawView to be set and the settings already read, because it shows drawView's
        // directory and FileHandler.delay, cols and rows.
        buttonFilename = findViewById(R.id.buttonFilename);
        buttonNewPicture = findViewById(R.id.buttonNewPicture);
        buttonNewPicture.setOnClickListener(this);
        buttonNextTile = findViewById(R.id.buttonNextTile);
        buttonNextTile.setOnClickListener(this);
        buttonAllTiles = findViewById(R.id.buttonAllTiles);
        buttonAllTiles.setOnClickListener(this);

        buttonDelayValue = findViewById(R.id.buttonDelayValue);
        buttonPathname = findViewById(R.id.buttonPathname);

        // Keeps the default text colour so that matrixHandler and onClick can restore it after
        // marking the button ORANGE.
        saveColor = buttonNewPicture.getCurrentTextColor();
        buttonFilename.setText("");
        imText = getString(R.string.imText);
        ofText = getString(R.string.ofText);
        buttonPathname.setText(drawView.getCurrentDirectory());

        // Shows the delay in seconds with one decimal, e.g. 2500 ms becomes "2.5".
        buttonDelayValue.setText(String.format("%1.1f", FileHandler.delay/1000.0f));

        progress = findViewById(R.id.seekBar);
        progress.setOnSeekBarChangeListener(this);
        // The seek bar runs from 0 to progressMax-progressMin (4900) and maps onto delays
        // 100..5000 ms, e.g. delay 2000 gives progress 1900.
        progress.setMax(progressMax - progressMin);
        progress.setProgress((int)(FileHandler.delay - progressMin));

        spinnerX = findViewById(R.id.spinnerX);
        ArrayAdapter<CharSequence> adapterX = ArrayAdapter.createFromResource(this, R.array.spinner_delay, R.layout.spinner_format);
        adapterX.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerX.setAdapter(adapterX);
        // Clamps cols to 1..number of spinner entries so that the selection index cols-1 is valid,
        // e.g. a stored 0 becomes 1 (index 0), and 12 with an 8-entry array becomes 8 (index 7).
        FileHandler.cols = Math.max(FileHandler.cols, 1);
        FileHandler.cols = Math.min(FileHandler.cols, adapterX.getCount());
        spinnerX.setSelection(FileHandler.cols-1);
        spinnerX.setOnItemSelectedListener(this);

        spinnerY = findViewById(R.id.spinnerY);
        ArrayAdapter<CharSequence> adapterY = ArrayAdapter.createFromResource(this, R.array.spinner_delay, R.layout.spinner_format);
        adapterY.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerY.setAdapter(adapterY);
        // Same clamping for rows; both spinners use the same string array, so they have the same
        // range.
        FileHandler.rows = Math.max(FileHandler.rows, 1);
        FileHandler.rows = Math.min(FileHandler.rows, adapterY.getCount());
        spinnerY.setSelection(FileHandler.rows-1);
        spinnerY.setOnItemSelectedListener(this);
    }   //initButtons

    //---------------------------------------------------------------------------

    private String getVersionName() {
        // Stays empty if the package lookup fails, so the headline then shows no version.
        String vName = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            vName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return vName;
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The permission request is asynchronous, so the reading below runs with whatever access
        // already exists; a later grant is handled in onRequestPermissionsResult.
        checkAppPermissions(this);

        // The log file is opened before the first logEntry call, which follows on the next line.
        FileHandler.openLogfile(getFilesDir().getAbsolutePath());
        FileHandler.logEntry("onCreate");

        fhand = new FileHandler();

        drawView = findViewById(R.id.imageArea);
        drawView.setOnClickListener(this);
        drawView.setVisibility(View.VISIBLE);

        circle = findViewById(R.id.loadingPanel);
        circle.setVisibility(View.INVISIBLE);

        loadText1 = getString(R.string.loadText1);
        loadText2 = getString(R.string.loadText2);

        // The circleActive flag is raised only while settings and the photo directory are read
        // synchronously, and is cleared afterwards.
        DrawView.circleActive = true;
        doReadSettings();
        doReadPhotoDir();
        DrawView.circleActive = false;

        // Runs after the reads so the controls show the loaded delay, columns and rows.
        initButtons();

        Headline headline = new Headline();
        String appname = getString(R.string.app_name);
        String version = getVersionName();
        headline.waitForHeadline(findViewById(R.id.headline), appname+" Lite "+version, getResources());

        MobileAds.initialize(this, getString(R.string.app_id));

        AdView mAdView = findViewById(R.id.adView);

        // LITE builds request an ad; all other types remove the ad view from its parent layout.
        if((Constants.type == Constants.Type.LITE))
            mAdView.loadAd(new AdRequest.Builder().build());
        else {
            ViewManager vm = (ViewManager) mAdView.getParent();
            vm.removeView(mAdView);
        }

        try {
            String hdir = getFilesDir().getAbsolutePath();
            // Failures while writing the HTML file are only printed and do not stop startup.
            fhand.createHtmlFile(hdir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //onCreate

    //---------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    //---------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        FileHandler.logEntry("onResume");
        // Settings are read again on every resume; the handler is attached before the timer
        // starts, so the first tick reaches it.
        doReadSettings();
        pTask.matrixHandler = matrixHandler;

        try {
            // Schedules a single tick after the delay; matrixHandler schedules the following ones.
            pTask.startPeriodicTask(FileHandler.delay);
        } catch (IOException e) {
            e.printStackTrace();
        }

        drawView.updateRectangle();
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        FileHandler.logEntry("onPause");

        // Settings are saved first, then pending ticks are removed and the handler is detached, so
        // nothing is drawn while paused.
        doWriteSettings();
        pTask.stopPeriodicTask();
        pTask.matrixHandler = null;
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileHandler.logEntry("onDestroy");
        FileHandler.closeLogfile();
    }

    //---------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        FileHandler.logEntry("onStart");
    }

    //---------------------------------------------------------------------------

    @Override
    public void onStop() {
        super.onStop();
        FileHandler.logEntry("onStop");
    }

    //---------------------------------------------------------------------------

    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        FileHandler.logEntry("onProgressChanged; progress = "+progressValue+"; fromUser = "+fromUser);
        // Only drags by the user change the delay, so the setProgress call in initButtons does not
        // rewrite it; e.g. progress 900 gives 1000 ms, shown as "1.0".
        if(fromUser) {
            FileHandler.delay = progressMin+progressValue;
            buttonDelayValue.setText(String.format("%1.1f", FileHandler.delay/1000.0f));
        }
    }

    //---------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        FileHandler.logEntry("onKeyDown");

        return super.onKeyDown(keyCode, event);
    }

    //---------------------------------------------------------------------------

    public void onStartTrackingTouch(SeekBar seekBar) {
        FileHandler.logEntry("onStartTrackingTouch");
    }

    //---------------------------------------------------------------------------

    public void onStopTrackingTouch(SeekBar seekBar) {
        FileHandler.logEntry("onStopTrackingTouch");
        try {
            // The new delay takes effect when the finger is lifted, by restarting the timer,
            // rather than at each drag step.
            pTask.updatePeriodicTask(FileHandler.delay);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        FileHandler.logEntry("onItemSelected");
        // Spinner positions start at 0, so position 2 means 3 columns or rows; showPhoto uses the
        // new value on its next call.
        if(parent == spinnerX)
            FileHandler.cols = position+1;
        if(parent == spinnerY)
            FileHandler.rows = position+1;
    }

    //---------------------------------------------------------------------------

    public void onNothingSelected(AdapterView<?> parent) {
        FileHandler.logEntry("onNothingSelected");
    }

    //---------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        FileHandler.logEntry("onClick: v = "+v);
        if(v == buttonAllTiles)
            drawView.setAllTiles();

        // A tap on the image also loads a new picture; the argument tells drawView whether the tap
        // came from the image itself.
        if((v == buttonNewPicture) || (v == drawView)) {
            drawView.setNewPicture(v == drawView);
            buttonNewPicture.setTextColor(saveColor);
        }

        try {
            // A zero delay triggers an immediate tick so the view redraws right after the click;
            // this happens for every view routed here.
            pTask.updatePeriodicTask(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }   //onClick

    //---------------------------------------------------------------------------

    private class matrixHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each tick draws through showPhoto. A result above 1 keeps the default colour, shows
            // an image counter and schedules the next tick. Otherwise the new-picture button turns
            // ORANGE, the file name is shown and the timer stops until onClick restarts it.
            if (msg != null) {

                FileHandler.logEntry("handleMessage");

                try {
                    int imax = drawView.showPhoto(stack, FileHandler.cols, FileHandler.rows, drawView);

                    FileHandler.logEntry("imax = " + imax);
                    if (imax > 1) {
                        buttonNewPicture.setTextColor(saveColor);

                        buttonFilename.setText(drawView.getCurrentFileNo(imText, ofText, 1));

                        try {
                            pTask.startPeriodicTask(FileHandler.delay);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        buttonNewPicture.setTextColor(ORANGE);
                        buttonFilename.setText(drawView.getCurrentFilename());
                        pTask.stopPeriodicTask();
                    }
                    // The directory label is refreshed in both cases.
                    buttonPathname.setText(drawView.getCurrentDirectory());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    //---------------------------------------------------------------------------

    private void checkAppPermissions(Context context) {
        String permissions = "";
        // Each entry pairs a permission with the reason text shown if it is denied.
        String[][] permissionNeed = {{ Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.ratioStorage)},
                                     { Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.ratioStorage)}};

        // Runtime permission requests exist only from API 23; on older versions nothing is
        // requested here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Build.VERSION_CODES.M=23
            permStack = new PermStack();

            for (int i=0; i<permissionNeed.length; i++) {
                String perm = permissionNeed[i][0];
                String reason = permissionNeed[i][1];

                int havePerm = context.checkSelfPermission(perm);

                // Only denied permissions are pushed, so permStack index i equals requestPerm
                // index i; onRequestPermissionsResult depends on this.
                if (havePerm == PackageManager.PERMISSION_DENIED) {
                    permStack.push(new String[] {perm, reason});
                }
            }

            int permittedNeed = permStack.getSize();

            if (permittedNeed > 0) {
                String[] requestPerm = new String[permittedNeed];
                String[] requestReason = new String[permittedNeed];
                permissions = "";

                for (int i=0; i<permittedNeed; i++)
                {
                    requestPerm[i] = permStack.getEntryDirect(i)[0];
                    requestReason[i] = permStack.getEntryDirect(i)[1];

                    boolean shouldShow = shouldShowRequestPermissionRationale(requestPerm[i]);
                    if (shouldShow)
                        permissions = permissions + requestPerm[i] + " " + requestReason[i] + "\n";
                }   //for all permissions to request

                // Results come back asynchronously in onRequestPermissionsResult with
                // myRequestCode.
                requestPermissions(requestPerm, myRequestCode);
            }   //if
        }   //if Android 6.0 = SDK-Version 23
    }   //checkAppPermissions

    //---------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == myRequestCode) {
            String permissionsDenied = "";
            final int len = grantResults.length;
            // grantResults follows the request order, so index i names permStack entry i. The
            // first granted entry reloads settings, photos and controls and ends the loop; denials
            // before it are collected. For example [DENIED, GRANTED] lists entry 0 and then
            // reloads, while [GRANTED, DENIED] reloads and shows no toast.
            for (int i=0; i<len; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    doReadSettings();
                    doReadPhotoDir();
                    initButtons();
                    break;
                }
                else {
                    permissionsDenied = permissionsDenied + "\n" + permStack.getEntryDirect(i)[0] + " " + permStack.getEntryDirect(i)[1] + "\n";
                }
            }   //for
            // No toast is shown while the activity is finishing.
            if(!isFinishing() && permissionsDenied.length()>0) {
                Toast toast = Toast.makeText(this, permissionsDenied, Toast.LENGTH_LONG);
                toast.show();
            }
        }   //if
    }   //onRequestPermissionsResult

    //---------------------------------------------------------------------------

}   //MainActivity

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
