/*
 * Robolectric test of Mask that draws its tile raster in blue on an 80x80 bitmap. It counts blue
 * pixels to measure how much is still covered as tiles are opened one by one.
 */
package ixbedor.net.photoquiz;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskTest {

    /**
     * Only exact blue matches are counted; the new bitmap is transparent, so every match is a
     * covered pixel drawn by the raster.
     */
    private static int coveredPixels(Mask mask) {
        Bitmap screen = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        mask.drawRaster(new Canvas(screen), paint);
        int covered = 0;
        for (int y = 0; y < 80; y++)
            for (int x = 0; x < 80; x++)
                if (screen.getPixel(x, y) == Color.BLUE)
                    covered++;
        return covered;
    }

    @Test
    public void everyTileOpensOnceThenNothingMore() {
        // A 40x30 photo in 80x80 is shown 80x60 from y 10: four tiles of 40x30 pixels.
        Mask mask = new Mask(new RectF(0, 0, 40, 30), new RectF(0, 0, 80, 80));
        mask.initRaster(2, 2);
        // All four tiles start covered, which is 4 * 1200 = 4800 blue pixels.
        assertEquals(4 * 1200, coveredPixels(mask));

        for (int open = 1; open <= 4; open++) {
            mask.uncoverOneTile();
            // Each call opens exactly one tile: after two calls, (4 - 2) * 1200 = 2400 pixels stay
            // blue.
            assertEquals((4 - open) * 1200, coveredPixels(mask));
        }
        // A fifth call with nothing left covered must change nothing, and imax is expected to be
        // 0.
        mask.uncoverOneTile();
        assertEquals(0, mask.imax);
        assertEquals(0, coveredPixels(mask));
    }

}   //MaskTest
