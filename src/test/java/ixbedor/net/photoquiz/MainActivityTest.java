/*
 * Robolectric tests that drive MainActivity through its lifecycle and the shadow main looper.
 * setUp resets the statics of MainActivity, DrawView and FileHandler and mounts a sandbox external
 * storage with DCIM and PhotoQuiz folders. Each test then writes photos and PhotoQuiz.ini, grants
 * or withholds storage, launches, and lets time pass with tick or passTime. Results are read from
 * button texts, toasts, the ini file or the drawn DrawView. openTiles counts open tiles by the
 * share of red photo pixels against blue covering pixels, so every tile count relies on
 * writePhoto's red fill.
 */
package ixbedor.net.photoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/**
 * The main screen, used as a user uses it: MainActivity launched by Robolectric, the timer
 * ticked through the paused main looper and the DrawView drawn after each tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * These are the two permissions that grantStorage grants and that the refusal toast lists, in
     * this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private File storage;
    private File dcim;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    //---------------------------------------------------------------------------

    @Before
    public void setUp() throws Exception {
        // The app keeps its state in statics, and the sandbox outlives one test: start afresh.
        setStatic(MainActivity.class, "firstRun", true);
        // Each field is reset through reflection because it is static and outlives one test in the
        // same sandbox. Without this, a test would start with the previous test's stack, bitmap
        // and mask.
        setStatic(MainActivity.class, "stack", new Stack());
        setStatic(DrawView.class, "myPhotoPath", null);
        setStatic(DrawView.class, "photoIndex", -1);
        setStatic(DrawView.class, "bitmap", null);
        setStatic(DrawView.class, "mask", null);
        setStatic(DrawView.class, "newRectangle", true);
        setStatic(DrawView.class, "random", false);
        setStatic(DrawView.class, "rand", new Random());
        // FileHandler's fields are assigned directly. The 2000 ms delay is what each tick lets
        // pass, unless a test's ini changes it.
        FileHandler.cols = 4;
        FileHandler.rows = 4;
        FileHandler.delay = 2000;

        // Mounting makes getExternalStorageDirectory give the sandbox folder. PhotoQuiz must exist
        // before writeSettings runs, because Files.write does not create parent folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        dcim = new File(storage, "DCIM");
        dcim.mkdirs();
        new File(storage, "PhotoQuiz").mkdirs();
    }

    /**
     * getDeclaredField finds only fields declared by owner itself, and set with a null target
     * works only for static fields.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** A plain red picture; the tiles are blue. */
    private File writePhoto(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The photo is 40x30, wider than tall, which exifRotatedPhotoIsShownUpright relies on. A
        // name not ending in .png, such as b.JPG, is written as JPEG.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private File settingsFile() {
        return new File(storage, "PhotoQuiz/PhotoQuiz.ini");
    }

    private void writeSettings(String text) throws Exception {
        Files.write(settingsFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String readSettings() throws Exception {
        return new String(Files.readAllBytes(settingsFile().toPath()), StandardCharsets.UTF_8);
    }

    private void launch() {
        // setup() runs create, start, post-create, resume and visible, so the activity is resumed
        // and laid out before the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the time pass, then draws the image area as the display would. */
    private Bitmap passTime(long millis) {
        // Runs every main-looper task that falls due within millis, including timer callbacks the
        // activity posted. Drawing afterwards captures the state reached by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        DrawView drawView = activity.findViewById(R.id.imageArea);
        Bitmap screen = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
        // The offscreen bitmap starts transparent, so pixels the view leaves untouched stay at
        // alpha 0. exifRotatedPhotoIsShownUpright uses this to find the picture's bounds.
        drawView.draw(new Canvas(screen));
        return screen;
    }

    private Bitmap tick() {
        // One tick lasts the current FileHandler.delay, so it follows any delay read from the ini.
        return passTime(FileHandler.delay);
    }

    private Bitmap click(int id) {
        activity.findViewById(id).performClick();
        // passTime(0) runs only the tasks already due, such as those the click posted, and lets no
        // tick elapse.
        return passTime(0);
    }

    /** How many of the grid's tiles show the red photo. */
    private static int openTiles(Bitmap screen, int tiles) {
        int red = 0;
        int blue = 0;
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        for (int pixel : pixels) {
            if (pixel == Color.RED)
                red++;
            if (pixel == Color.BLUE)
                blue++;
        }
        // Scales the red share of the coloured pixels to the tile count and rounds. Example: with
        // 16 equal tiles and one open, red/(red+blue) is 1/16, and 16 * 1/16 gives 1. Pixels of
        // any other colour are left out of both counts.
        return Math.round(tiles * red / (float) (red + blue));
    }

    private boolean ticksPending() {
        // No pending task gives a zero time, so false means the timer has stopped posting ticks.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    //---------------------------------------------------------------------------

    @Test
    public void startShowsHeadlineWithScaledIcon() {
        grantStorage();
        launch();

        TextView headline = activity.findViewById(R.id.headline);
        assertEquals("Photo Quiz Lite 1.13", headline.getText().toString());
        Bitmap icon = ((BitmapDrawable) headline.getCompoundDrawables()[0]).getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());
        // The icon must be square and 70% of the headline height, truncated: a 100-pixel headline
        // needs a 70-pixel icon.
        assertEquals((int) (headline.getHeight() * 0.7), icon.getHeight());
    }

    @Test
    public void photoSearchScansDcimAndSkipsCacheThumbnailsAndOtherFiles() throws Exception {
        writePhoto(dcim, "a.png");
        writePhoto(new File(dcim, "Trip"), "b.JPG");
        // The thumbnail folder, the cache folder and the text file are all written, so the count
        // of 2 below proves they are skipped.
        writePhoto(new File(dcim, ".thumbnails"), "c.png");
        writePhoto(new File(dcim, "cache"), "d.png");
        Files.write(new File(dcim, "notes.txt").toPath(), new byte[] {1});
        grantStorage();
        launch();

        // The search is announced at launch, but the image counter appears only after the first
        // tick.
        assertEquals("Search all Photos", ShadowToast.getTextOfLatestToast());
        tick();
        assertEquals("Image 1 of 2", text(R.id.buttonFilename));
    }

    @Test
    public void quizRoundOpensOneTilePerTickThenShowsFileName() throws Exception {
        // A 2x2 grid makes four tiles, so the counter is still shown after three ticks and the
        // fourth tick reveals the name.
        writeSettings("co=2\nro=2\n");
        writePhoto(dcim, "a.png");
        writePhoto(dcim, "b.png");
        grantStorage();
        launch();

        for (int open = 1; open < 4; open++) {
            assertEquals(open, openTiles(tick(), 4));
            assertEquals("Image 1 of 2", text(R.id.buttonFilename));
        }
        // Once all four tiles are open, the file name and its folder replace the counter, the
        // new-picture button turns orange, and no tick is scheduled any more.
        assertEquals(4, openTiles(tick(), 4));
        assertEquals("a.png", text(R.id.buttonFilename));
        assertEquals(dcim.getAbsolutePath(), text(R.id.buttonPathname));
        assertEquals(MainActivity.ORANGE, ((Button) activity.findViewById(R.id.buttonNewPicture)).getCurrentTextColor());
        assertFalse(ticksPending());
    }

    @Test
    public void exifRotatedPhotoIsShownUpright() throws Exception {
        File photo = writePhoto(dcim, "wide.jpg");
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Only the orientation tag changes; the stored pixels stay 40x30.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        grantStorage();
        launch();

        Bitmap screen = tick();
        // The box bounds every non-transparent pixel, that is, wherever the photo or its tiles
        // were drawn.
        int left = screen.getWidth(), right = 0, top = screen.getHeight(), bottom = 0;
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (Color.alpha(screen.getPixel(x, y)) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        assertTrue("40x30 turned upright is taller than wide", bottom - top > right - left);
    }

    @Test
    public void newPictureTakesTheNextInOrderAndATapOneAtRandom() throws Exception {
        writePhoto(dcim, "a.png");
        writePhoto(dcim, "b.png");
        writePhoto(dcim, "c.png");
        grantStorage();
        launch();
        // Two ticks on the default 4x4 grid open two tiles of the first photo before New picture
        // is pressed.
        tick();
        tick();

        // New picture starts the next photo in order with one tile already open.
        assertEquals(1, openTiles(click(R.id.buttonNewPicture), 16));
        assertEquals("Image 2 of 3", text(R.id.buttonFilename));
        DrawView drawView = activity.findViewById(R.id.imageArea);
        assertEquals("Image 1 of 3", drawView.getCurrentFileNo("Image", "of", 3));
        // Two more presses step past the third photo and back to the first, so the order wraps
        // around.
        click(R.id.buttonNewPicture);
        click(R.id.buttonNewPicture);
        assertEquals("Image 1 of 3", text(R.id.buttonFilename));

        // Dice that always give the last photo, where the next in order would be the second.
        setStatic(DrawView.class, "rand", new Random() {
            @Override
            public int nextInt(int bound) {
                // bound - 1 is the highest value nextInt may return, so every draw lands on the
                // last photo.
                return bound - 1;
            }
        });
        tick();
        // A tap on the image area draws from the rigged Random, so photo 3 appears with one tile
        // open.
        assertEquals(1, openTiles(click(R.id.imageArea), 16));
        assertEquals("Image 3 of 3", text(R.id.buttonFilename));
    }

    @Test
    public void nextTileOpensOneAtOnceAndAllTilesOpenTheRest() throws Exception {
        writePhoto(dcim, "a.png");
        grantStorage();
        launch();

        assertEquals(1, openTiles(tick(), 16));
        // Next tile opens one more tile at once without waiting for a tick. All tiles opens the
        // remaining 14 and reveals the name.
        assertEquals(2, openTiles(click(R.id.buttonNextTile), 16));
        assertEquals(16, openTiles(click(R.id.buttonAllTiles), 16));
        assertEquals("a.png", text(R.id.buttonFilename));
    }

    @Test
    public void gridSpinnersSetColumnsAndRowsOfTheNextPicture() throws Exception {
        writePhoto(dcim, "a.png");
        grantStorage();
        launch();
        tick();

        ((Spinner) activity.findViewById(R.id.spinnerX)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinnerY)).setSelection(1);
        // Spinner positions are one less than the counts: position 2 gives 3 columns and position
        // 1 gives 2 rows. The next picture therefore has 6 tiles, one open at once and a second
        // after a tick.
        assertEquals(1, openTiles(click(R.id.buttonNewPicture), 6));
        assertEquals(2, openTiles(tick(), 6));
    }

    @Test
    public void delayDragShowsValueAndTicksFollowIt() throws Exception {
        writeSettings("de=1500\n");
        writePhoto(dcim, "a.png");
        grantStorage();
        launch();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // de=1500 shows as progress 1400, so progress is the delay minus 100 ms, and the label
        // shows seconds. Progress 400 below therefore means 500 ms.
        assertEquals(1400, seekBar.getProgress());
        assertEquals("1.5", text(R.id.buttonDelayValue));

        // The three listener calls are made in the order a drag delivers them.
        activity.onStartTrackingTouch(seekBar);
        activity.onProgressChanged(seekBar, 400, true);
        activity.onStopTrackingTouch(seekBar);
        assertEquals("0.5", text(R.id.buttonDelayValue));
        // Half a second later the first tick has come, which shows the 500 ms delay is in force.
        passTime(500);
        assertEquals("Image 1 of 1", text(R.id.buttonFilename));
    }

    @Test
    public void settingsAreReadAtStartAndWrittenOnPause() throws Exception {
        writeSettings("co = 3\nro=2\nde=1500\n");
        grantStorage();
        launch();
        Spinner spinnerX = activity.findViewById(R.id.spinnerX);
        // co = 3, written with spaces, maps to position 2, and ro=2 maps to position 1.
        assertEquals(2, spinnerX.getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerY)).getSelectedItemPosition());
        assertEquals("1.5", text(R.id.buttonDelayValue));

        // Position 4 means 5 columns, so the pause must write co=5 while keeping ro and de as they
        // were read.
        spinnerX.setSelection(4);
        // Pending main-looper tasks run first, so the new selection has taken effect before the
        // pause.
        passTime(0);
        controller.pause();
        String settings = readSettings();
        assertTrue(settings, settings.contains("co=5\n") && settings.contains("ro=2\n") && settings.contains("de=1500\n"));
    }

    @Test
    public void settingsThatFailToReadAreNotWrittenBack() throws Exception {
        // The value does not parse, and the file must come back byte for byte unchanged after the
        // pause.
        writeSettings("co=x\n");
        grantStorage();
        launch();
        controller.pause();

        assertEquals("co=x\n", readSettings());
    }

    @Test
    public void readMeIsWrittenAtStart() throws Exception {
        grantStorage();
        launch();

        String readMe = new String(Files.readAllBytes(new File(storage, "PhotoQuiz/ReadMe.htm").toPath()), StandardCharsets.UTF_8);
        // Only the HTML frame and the trailing newline are checked, not the content.
        assertTrue(readMe.startsWith("<html>") && readMe.endsWith("</html>\n"));
    }

    @Test
    public void deniedStorageIsRequestedRefusalIsToldAndGrantReloads() throws Exception {
        // Without grantStorage, launch finds both permissions missing and requests them.
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4711, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        String reason = activity.getString(R.string.ratioStorage);
        // Each permission is followed by the reason string, and each pair is framed by newlines.
        assertEquals("\n" + STORAGE[0] + " " + reason + "\n\n" + STORAGE[1] + " " + reason + "\n", ShadowToast.getTextOfLatestToast());

        // The settings are written only now, so a grant must reread them; co=3 then appears as
        // position 2.
        writeSettings("co=3\n");
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerX)).getSelectedItemPosition());
    }

    @Test
    public void liteBuildShowsItsAdBand() {
        grantStorage();
        launch();

        // The AdView on the classpath answers loadAd with a solid background colour, so a
        // ColorDrawable shows the band was loaded.
        assertTrue(activity.findViewById(R.id.adView).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void pauseStopsTicksAndSavesResumeStartsThemAgain() throws Exception {
        writePhoto(dcim, "a.png");
        grantStorage();
        launch();

        // Pausing right after launch writes the ini and stops the ticks, so a full delay later the
        // file-name button is still empty. After resume, one tick brings the counter back.
        controller.pause();
        assertTrue(settingsFile().length() > 0);
        tick();
        assertEquals("", text(R.id.buttonFilename));

        controller.resume();
        tick();
        assertEquals("Image 1 of 1", text(R.id.buttonFilename));
    }

}   //MainActivityTest
