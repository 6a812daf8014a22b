/*
 * Stand-in for the camera scanner view (the camera is a device): instead of camera frames, a code
 * fed to it with ZXingScannerView.feed reaches the running scanner's handler on the main thread,
 * as a zxing Result.
 */
package com.melvovio.app.views.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private static ZXingScannerView running;
    private ResultHandler handler;

    public ZXingScannerView(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
    }

    public ZXingScannerView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }

    private boolean flash;
    private int camera;

    public void setAutoFocus(boolean autoFocus) {
    }

    public boolean getFlash() {
        return flash;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    /** The next camera of the device. */
    public void switchCamera() {
        camera = (camera + 1) % Math.max(1, android.hardware.Camera.getNumberOfCameras());
    }

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    public void startCamera() {
        running = this;
    }

    public void stopCamera() {
        if (running == this) running = null;
    }

    /** Shows the code to the camera; false when no scanner is running. */
    public static boolean feed(final String code) {
        final ZXingScannerView scanner = running;
        if (scanner == null || scanner.handler == null) return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scanner.handler.handleResult(new Result(code, code.getBytes(), null, BarcodeFormat.QR_CODE));
            }
        });
        return true;
    }
}
