package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.aventri.hfsresearch8285.R;

/**
 * The app's identity (its id on the backend) and its log.
 */
public class AppLogger {
    public static String appId;

    public static void init(Context context) {
        appId = context.getString(R.string.app_id);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
