/*
 * Downloads a pass from a URL into one fixed file in the app's files dir on a background thread,
 * then reports success or error on the main thread. It can then open that file in an app that
 * handles pass files. download adapts the same flow to a DigitalPassCallback, and openWallet
 * relies on an earlier download having written the file.
 */
package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import callbacks.DigitalPassCallback;
import download.DownloadCallback;

/**
 * The event's digital pass: downloaded into the app's files (digitalpass.pkpass), then handed to
 * the wallet app that opens such passes.
 */
public class DigitalPassUtils {
    public static File passFile(Context context) {
        return new File(context.getFilesDir(), "digitalpass.pkpass");
    }

    public static void downloadPass(final Context context, final String url, final DownloadCallback callback) {
        // onStart runs on the calling thread, before the copy begins.
        callback.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The output replaces any pass written earlier, and both streams close when the
                // block ends, whether it succeeds or fails.
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(passFile(context))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    // Results are posted to the main looper so that callbacks may touch views.
                    main.post(new Runnable() {
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        public void run() {
                            // The error carries an empty message and the exception is not passed
                            // on.
                            callback.onError("");
                        }
                    });
                }
            }
        }).start();
    }

    public static void download(Context context, String url, final DigitalPassCallback callback) {
        downloadPass(context, url, new DownloadCallback() {
            public void onStart() {
                callback.onStart();
            }

            public void onError(String error) {
                callback.onError(error);
            }

            public void onSuccess() {
                callback.onComplete();
            }
        });
    }

    /** Opens the downloaded pass in the wallet app. */
    public static void openWallet(Context context) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // shares the files dir.
        Uri pass = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", passFile(context));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(pass, "application/vnd.apple.pkpass").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            // When no app handles the pass type, this only logs.
            AppLogger.LogWriter.log("DigitalPass", "no wallet app");
        }
    }
}
