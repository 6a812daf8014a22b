/*
 * Reads the build's settings from resources, with the default shared preferences able to override
 * the backend URL, event id and multi_event. Also wraps LocalBroadcastManager for in-process
 * broadcasts and checks connectivity through the application instance.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aventri.hfsresearch8285.R;

import com.melvovio.app.TCApplication;

/**
 * The app's settings (res/values/settings.xml); the backend URL, the event id and multi_event
 * may be overridden in the default shared preferences under the same names.
 */
public class AppConfig {
    /**
     * A value stored in preferences under "backend_url" wins over the resource string.
     */
    public static String getBackendUrl(Context context) {
        return setting(context, "backend_url", context.getString(R.string.backend_url));
    }

    public static String getEventId(Context context) {
        return setting(context, "event_id", context.getString(R.string.event_id));
    }

    /** An app of several events starts with their picker. */
    public static boolean isMultiEvent(Context context) {
        // A stored boolean overrides the resource flag. A missing key falls back to
        // R.bool.multi_event.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("multi_event", context.getResources().getBoolean(R.bool.multi_event));
    }

    /**
     * SharedPreferences.getString throws ClassCastException if the name holds a non-string value.
     */
    private static String setting(Context context, String name, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue);
    }

    /**
     * Reads through the application singleton, so the application must already be created.
     */
    public static boolean getHomeButton() {
        return TCApplication.getInstance().getResources().getBoolean(R.bool.home_button);
    }

    public static boolean isLoopdContainer() {
        return TCApplication.getInstance().getResources().getBoolean(R.bool.event_container);
    }

    /**
     * Returns the same event_container flag as isLoopdContainer.
     */
    public static boolean isLoopdApp() {
        return isLoopdContainer();
    }

    /**
     * Local broadcasts stay inside this process. Each receiver registered here should be removed
     * with unregisterReceiver.
     */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void sendBroadcast(Context context, String action, android.os.Bundle extras) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new android.content.Intent(action).putExtras(extras));
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static boolean isOnline() {
        return NetworkUtils.isConnected(TCApplication.getInstance());
    }
}
