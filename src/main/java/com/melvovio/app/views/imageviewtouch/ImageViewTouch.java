package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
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

    /** Swaps the image, keeping the given transform unless reset; maxZoom -1 keeps the default. */
    public void setImageDrawableWithMatrix(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
        setImageDrawable(drawable, reset ? null : matrix, -1, maxZoom);
    }

    public void smoothScrollBy(float dx, float dy, double durationMs) {
        scrollBy(dx, dy, (long) durationMs);
    }
}
