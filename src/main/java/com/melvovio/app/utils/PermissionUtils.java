/*
 * Checks and requests WRITE_EXTERNAL_STORAGE. needsPermission is true while it is not granted.
 * requestPermission asks for it, and the answer comes back to the activity's permission-result
 * callback under the given request code.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The storage permission that sharing an image needs. */
public class PermissionUtils {
    public static boolean needsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
