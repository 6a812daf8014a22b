/*
 * Answers small questions about the device and the app: network connectivity, tablet size, granted
 * permissions, whether a host class shows ads, and whether the backend lists a newer app version.
 * The overloads without a context use the application instance, and every isOnline variant ends in
 * isConnected(Context). The update check reads "androidversion" from the "app" row for
 * AppLogger.appId and compares it with the installed versionName through compareVersions, which
 * compares dot-separated numeric parts.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.loopdcontainer.LoopdSplashActivity;

import database.Database;

public class NetworkUtils {
    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a device counts as a tablet in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the app holds the permission (its name without "android.permission."). */
    public static boolean hasPermission(Context context, String permission) {
        // Callers pass the bare name, so "CAMERA" is checked as "android.permission.CAMERA".
        return androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission." + permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /** Every screen host shows the event's ads, but the splash. */
    public static boolean showsAds(Class<?> host) {
        // isAssignableFrom also excludes subclasses of the splash activity.
        return !LoopdSplashActivity.class.isAssignableFrom(host);
    }

    public static boolean isConnected() {
        return isConnected(com.melvovio.app.TCApplication.getInstance());
    }

    public static boolean isOnline() {
        return isConnected();
    }

    public static boolean isViewNull(Object view) {
        return view == null;
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    /** True when the backend's app row names a newer Android version than the one installed. */
    public static boolean isUpdateAvailable(Activity activity) {
        String latest = Database.getFirst("app", "id", AppLogger.appId).get("androidversion");
        // A null or blank backend version means no update.
        if (StringUtils.isEmpty(latest)) return false;
        try {
            String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // For example, latest "2.10" against installed "2.9" compares 10 with 9 and returns 1,
            // so an update is reported.
            return compareVersions(latest, installed) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info can't be found, no update is reported.
            return false;
        }
    }

    static int compareVersions(String a, String b) {
        // A null installed version splits as "", which gives one part that parses to 0.
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing trailing part counts as 0, so "1.2" and "1.2.0" compare equal.
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            // A part that is not numeric counts as 0.
            return 0;
        }
    }
}
