/*
 * Sets a TextView's text and resizes its left compound drawable to a square 70% of the view's
 * height once the view has been laid out. waitForHeadline registers a global layout listener that
 * removes itself and then calls setHeadline, so the resizing happens on the first layout pass
 * only.
 */
package ixbedor.net.photoquiz;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class Headline {

    /**
     * Before layout the height is 0, so measure(0, 0) requests an unconstrained measurement and
     * the measured height is used instead.
     */
    private int getHeightOfView(View v) {
        int viewHeight = v.getHeight();
        if (viewHeight == 0) {
            v.measure(0, 0);
            viewHeight = v.getMeasuredHeight();
        }
        return viewHeight;
    }

    private void setHeadline(TextView headline, String app_name, Resources resources) {
        headline.setText(app_name);
        // Index 0 is the left drawable, which must be a BitmapDrawable or the cast fails.
        Drawable d = headline.getCompoundDrawables()[0];
        Bitmap bitmapOrig = ((BitmapDrawable) d).getBitmap();

        double h1 = getHeightOfView(headline);
        // A 60 px high view gives a 42x42 bitmap; the square size ignores the original aspect
        // ratio.
        double h2 = h1 * 0.7;
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapOrig, (int) (h2), (int) (h2), true);
        headline.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, bitmapScaled), null, null, null);
    }

    public void waitForHeadline(final TextView headline, final String app_name, final Resources resources) {
        headline.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before doing any work so it runs only once; older
                // SDKs offer only the removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    headline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    headline.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                setHeadline(headline, app_name, resources);
            }
        });
    }

}
