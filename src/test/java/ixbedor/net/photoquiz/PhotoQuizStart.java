/*
 * Storage state and permissions are set before the activity is built, because setup() runs create
 * and resume at once. The main looper is idled after the PixelCopy request so that work posted to
 * the main handler runs before the bitmap is saved.
 */
package ixbedor.net.photoquiz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app as the host does, with Robolectric as the device: a user who allowed storage,
 * the pictures of the folder given as -Dphotos copied into DCIM, a few timer ticks with the screen
 * drawn after each, then a screenshot in target/photoquiz-screen.png. Not a test: the plain test
 * run skips it, `mvn test -Dtest=PhotoQuizStart -Dphotos=DIR` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoQuizStart {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Without -Dphotos the working directory is used. listFiles gives null when the path is
        // not a readable directory, which leaves DCIM empty.
        File[] photos = new File(System.getProperty("photos", ".")).listFiles();
        if (photos != null)
            for (File photo : photos)
                if (photo.isFile())
                    Files.copy(photo.toPath(), new File(dcim, photo.getName()).toPath());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawView drawView = activity.findViewById(R.id.imageArea);
        // One bitmap is reused, and each draw paints over the last, so it ends holding the third
        // tick's frame.
        Bitmap screen = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
        for (int tick = 0; tick < 3; tick++) {
            // Each pass lets one FileHandler.delay elapse, so the run follows whatever delay the
            // app has set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FileHandler.delay));
            drawView.draw(new Canvas(screen));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), window, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        File png = new File("target/photoquiz-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            window.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("buttonFilename:   " + ((Button) activity.findViewById(R.id.buttonFilename)).getText());
        System.out.println("buttonPathname:   " + ((Button) activity.findViewById(R.id.buttonPathname)).getText());
        System.out.println("buttonDelayValue: " + ((Button) activity.findViewById(R.id.buttonDelayValue)).getText());
        System.out.println("screen:           " + png.getAbsolutePath());
    }

}   //PhotoQuizStart
