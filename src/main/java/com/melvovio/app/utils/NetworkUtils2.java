package com.melvovio.app.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import database.Database;

public class NetworkUtils2 {
    public static boolean isOnline(Activity activity) {
        return NetworkUtils.isConnected(activity);
    }

    /** True when the backend's app row names a newer Android version than the one installed. */
    public static boolean isUpdateAvailable(Activity activity) {
        String latest = Database.getFirst("app", "id", AppLogger.appId).get("androidversion");
        if (StringUtils.isEmpty(latest)) return false;
        try {
            String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return compareVersions(latest, installed) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
