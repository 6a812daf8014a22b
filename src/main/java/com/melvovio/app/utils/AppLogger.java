package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.aventri.hfsresearch8285.R;

/**
 * The app's identity (its id on the backend), its modes and its log.
 */
public class AppLogger {
    public static String appId;
    public static String APP_ID;
    /** The app's logger, as the session factory takes it. */
    public static final AppLogger instance = new AppLogger();
    /** Test mode (a setting) shows screens as the event's organisers test them. */
    public static boolean testMode;
    public static boolean isTablet;

    public static void init(Context context) {
        appId = context.getString(R.string.app_id);
        APP_ID = appId;
        testMode = context.getResources().getBoolean(R.bool.test_mode);
        isTablet = NetworkUtils.isTablet(context);
    }

    public static class LogWriter {
        public static void log(String tag, String message) {
            Log.i(tag, message);
        }

        public static void logError(String tag, String message) {
            Log.e(tag, message);
        }

        public static void log(String message) {
            log("App", message);
        }
    }
}
