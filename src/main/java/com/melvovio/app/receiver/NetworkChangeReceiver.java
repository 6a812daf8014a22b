package com.melvovio.app.receiver;

import android.app.Activity;

import com.melvovio.app.utils.NetworkUtils;

import database.Database;

/** The device's connection, and whether all the user collected has reached the backend. */
public class NetworkChangeReceiver {
    public static boolean isOnline(Activity activity) {
        return NetworkUtils.isConnected(activity);
    }

    /** No lead waits to be sent. */
    public static boolean isSynced(Activity activity) {
        return Database.count("leads", "synced", "0") == 0;
    }
}
