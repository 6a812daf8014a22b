package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/** The floor plan's image: pan and pinch zoom, fitted to the screen. */
public class ImageViewTouch extends ImageViewTouchBase {
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitToScreen(boolean fit) {
        setDisplayType(fit ? DisplayType.FIT_TO_SCREEN : DisplayType.NONE);
    }

    /**
     * Swaps the image; unless reset, it shows with the given display matrix (getImageViewMatrix),
     * which the library applies over its own fit of the new image, so that fit is taken out of it
     * first. maxZoom -1 keeps the default.
     */
    public void setImageDrawableWithMatrix(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
        Matrix shown = reset ? null : matrix;
        if (shown != null && drawable != null && getWidth() > 0) {
            Matrix fit = new Matrix();
            // The library fits the rect of the image it holds: the new image's is set first.
            mBitmapRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getProperBaseMatrix(drawable, fit, new RectF(0, 0, getWidth(), getHeight()));
            shown = new Matrix();
            fit.invert(shown);
            shown.postConcat(matrix);
        }
        setImageDrawable(drawable, shown, -1, maxZoom);
    }

    public void smoothScrollBy(float dx, float dy, double durationMs) {
        scrollBy(dx, dy, (long) durationMs);
    }
}
