/*
 * Extends the image-zoom library's ImageViewTouch with two single-slot listeners: each matrix
 * change passes on the view's display matrix, and each zoom passes on the new scale. Each hook
 * calls the library first, so the listeners see the state after the library's own update.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

/** The zoomable image (the served ImageViewTouch), telling its listeners of each move and zoom. */
public abstract class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {
    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoom);
    }

    private OnMatrixChangedListener matrixListener;
    private OnZoomChangedListener zoomListener;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A later call replaces the earlier listener; null stops the calls.
     */
    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        if (matrixListener != null) matrixListener.onMatrixChanged(getImageViewMatrix());
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (zoomListener != null) zoomListener.onZoomChanged(scale);
    }
}
