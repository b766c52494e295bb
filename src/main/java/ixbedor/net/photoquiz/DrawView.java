/*
 * Shows one photo at a time from a Stack, scaled to fit the view, under a tile mask that is
 * rebuilt for each new photo. setNewPicture or updateRectangle raises a flag. While a new photo is
 * flagged, showPhoto picks and decodes the next one, then calls invalidate. onDraw then builds the
 * fit matrix and a fresh Mask, clears the flag and draws. All state is static, so every DrawView
 * instance shares the current photo, index, mask and flags, and that state outlives any single
 * view.
 */
package ixbedor.net.photoquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Random;

public class DrawView extends ImageView {
    private static String myPhotoPath;

    /**
     * Index of the current photo in the stack; -1 before the first pick, so sequential mode starts
     * at 0.
     */
    private static int photoIndex = -1;
    private static int noOfPhotos = 0;

    private static Paint paint = new Paint();
    private static Bitmap bitmap = null;
    private static Matrix matrix = new Matrix();
    private static Random rand = new Random();
    private static Mask mask = null;
    private static int cols = 3;
    private static int rows = 3;
    /**
     * Set by setNewPicture and cleared in onDraw only once a bitmap exists; while it is set,
     * showPhoto loads a photo and returns cols*rows.
     */
    private static boolean newRectangle = true;
    /**
     * Set by updateRectangle so the next draw rebuilds the matrix and mask for the same photo.
     */
    private static boolean updatePending = false;
    private static boolean random = false;
    public static boolean circleActive = false;

    /**
     * Each construction reapplies the same settings to the one shared Paint used to draw the
     * raster.
     */
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.BLUE);
        paint.setAlpha(255);
        paint.setTextSize(20);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Blocks the calling thread; an interruption ends the wait early and is only printed.
     */
    public void msleep(long mSec) {
        try {
            Thread.sleep(mSec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 until the first Mask has been built in onDraw.
     */
    private int getImax() {
        int imax = -1;
        if (mask != null) {
            imax = mask.imax;
        }
        return imax;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        FileHandler.logEntry("onDraw, imax = " + getImax());
        FileHandler.logEntry("newRectangle = " + newRectangle);
        FileHandler.logEntry("updatePending = " + updatePending);

        // Without a bitmap nothing is drawn and newRectangle stays set, so a pending new-photo
        // request survives until a photo has been decoded.
        if (bitmap != null) {
            // The mask is rebuilt only here, so ordinary redraws keep the tile progress of the
            // current photo.
            if (newRectangle || updatePending) {
                int srcX = bitmap.getWidth();
                int srcY = bitmap.getHeight();
                RectF r1 = new RectF(0, 0, srcX, srcY);
                FileHandler.logEntry("r1 = " + r1);

                int dstX = canvas.getWidth();
                int dstY = canvas.getHeight();
                RectF r2 = new RectF(0, 0, dstX, dstY);
                FileHandler.logEntry("r2 = " + r2);

                // CENTER keeps the aspect ratio and centers the image: a 2000x1000 bitmap on a
                // 1000x1000 canvas is scaled by 0.5 to 1000x500 and shifted down by 250.
                matrix.setRectToRect(r1, r2, Matrix.ScaleToFit.CENTER);
                updatePending = false;
                // The Mask gets both the bitmap and the canvas rectangles, and its grid uses cols
                // and rows from the latest showPhoto call.
                mask = new Mask(r1, r2);
                mask.initRaster(cols, rows);      // initialize mask and tiles
            }
            newRectangle = false;
            canvas.drawBitmap(bitmap, matrix, null);
        }
        // Each draw pass calls uncoverOneTile once before drawing the raster over the bitmap.
        if (mask != null) {
            mask.uncoverOneTile();
            mask.drawRaster(canvas, paint);
        }
    }

    /**
     * Only the three pure rotations are applied; normal, missing or mirrored orientations yield
     * the identity matrix, and an IOException from reading the EXIF data passes on to showPhoto.
     */
    private Matrix getRotationMatrix(String fileName) throws IOException {
        int orientation = 1;
        Matrix m = new Matrix();
        ExifInterface exif = new ExifInterface(fileName);

        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            m.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            m.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            m.postRotate(270);
        }
        return m;
    }

    /**
     * A photo is picked only while newRectangle is set. Returns the tile count for a new photo,
     * otherwise the mask's imax, which is -1 when there is no mask.
     */
    public int showPhoto(Stack stack, int colsIn, int rowsIn, DrawView drawView) throws IOException {
        FileHandler.logEntry("showPhoto; imax = " + getImax());
        cols = colsIn;
        rows = rowsIn;
        noOfPhotos = stack.getSize();

        // With an empty stack or no new photo requested, only the grid size is stored and a redraw
        // is requested.
        if ((noOfPhotos > 0) && newRectangle) {
            if (random) {
                photoIndex = rand.nextInt(noOfPhotos);
            } else {
                // Sequential mode wraps around: with 5 photos, index 4 moves to 0.
                photoIndex = (photoIndex + 1) % noOfPhotos;
            }
            FileHandler.logEntry("newRectangle , photoIndex = " + photoIndex);

            myPhotoPath = stack.getEntry(photoIndex).toString();
            Matrix m = getRotationMatrix(myPhotoPath);
            FileHandler.logEntry("myPhotoPath = " + myPhotoPath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, so the sample size can be chosen before
            // any pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(myPhotoPath, options);

            int srcX = options.outWidth;
            int srcY = options.outHeight;
            FileHandler.logEntry("srcX = " + srcX + ", srcY = " + srcY);

            float ratioW = (float) srcX / this.getWidth();
            float ratioH = (float) srcY / this.getHeight();
            // The smaller ratio is used and truncated: 4000x3000 into a 1000x800 view gives ratios
            // 4 and 3.75, so a sample size of 3.
            float ratio = Math.min(ratioW, ratioH);

            options.inJustDecodeBounds = false;
            options.inSampleSize = (int) ratio;
            options.inPurgeable = true;
            FileHandler.logEntry("ratio = " + ratio);
            Bitmap bms = BitmapFactory.decodeFile(myPhotoPath, options);
            FileHandler.logEntry("bms = " + bms);

            // If decoding fails, bitmap keeps its previous value.
            if (bms != null) {
                // The EXIF rotation is baked into a new bitmap, so onDraw needs only the fit
                // matrix.
                bitmap = Bitmap.createBitmap(bms, 0, 0, bms.getWidth(), bms.getHeight(), m, true);
                FileHandler.logEntry("bm1 = " + bitmap);
            }
        }
        invalidate();           // causes onDraw to be called
        // invalidate only schedules onDraw, so for a new photo newRectangle is still set here and
        // the full tile count is returned.
        if (newRectangle) {
            return cols * rows;
        } else {
            return getImax();
        }
    }

    /**
     * Does nothing before the first mask exists.
     */
    public void setAllTiles() {
        if (mask != null) {
            mask.clearRaster();
        }
    }

    /**
     * The random choice is stored and applies to the next showPhoto pick.
     */
    public void setNewPicture(boolean randomValue) {
        FileHandler.logEntry("setNewPicture, imax = " + getImax());
        random = randomValue;
        newRectangle = true;
    }

    public String getCurrentFilename() {
        String StringName = "--";
        if (myPhotoPath != null) {
            // With no slash, lastIndexOf gives -1 and the whole path is returned.
            int indexSlash = myPhotoPath.lastIndexOf("/");
            StringName = myPhotoPath.substring(indexSlash + 1);
        }

        return StringName;
    }

    public String getCurrentDirectory() {
        String StringName = "--";
        if (myPhotoPath != null) {
            int indexSlash = myPhotoPath.lastIndexOf("/");
            // A slash only at index 0, as in "/a.jpg", leaves "--" rather than an empty directory
            // name.
            if (indexSlash > 0) {
                StringName = myPhotoPath.substring(0, indexSlash);
            }
        }

        return StringName;
    }

    public String getCurrentFileNo(String text1, String text2, int tweak) {
        int fileNo = 1;
        if (noOfPhotos > 0) {
            // tweak shifts the shown position: with 5 photos and photoIndex 4, tweak 1 gives 5 and
            // tweak 2 wraps to 1.
            fileNo = 1 + ((photoIndex + tweak - 1) % noOfPhotos);
        }
        return (text1 + " " + fileNo + " " + text2 + " " + noOfPhotos);
    }

    public void updateRectangle() {
        FileHandler.logEntry("updateRectangle, imax = " + getImax());
        updatePending = true;
    }

    /**
     * Only sets the shared public circleActive flag; hideCircle clears it the same way.
     */
    public void showCircle(DrawView dv, ProgressBar progressCircle) {
        FileHandler.logEntry("showCircle");
        circleActive = true;
    }

    public void hideCircle(DrawView dv, ProgressBar progressCircle) {
        FileHandler.logEntry("hideCircle");
        circleActive = false;
    }
}
