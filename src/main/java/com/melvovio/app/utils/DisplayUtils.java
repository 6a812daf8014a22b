package com.melvovio.app.utils;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The text without its surrounding and repeated white space. */
    public static String cleanText(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
