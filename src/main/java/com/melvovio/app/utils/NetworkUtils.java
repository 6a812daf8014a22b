package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.loopdcontainer.LoopdSplashActivity;

public class NetworkUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the app holds the permission (its name without "android.permission."). */
    public static boolean hasPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission." + permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /** Every screen host shows the event's ads, but the splash. */
    public static boolean showsAds(Class<?> host) {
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
}
