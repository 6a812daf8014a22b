package com.melvovio.app.utils;

import android.content.Context;

public class NetworkUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
