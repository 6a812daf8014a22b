package com.melvovio.app.utils;

public class TimeUtils {
    /** Seconds since 1970, as the backend expects them. */
    public static String getCurrentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** How long ago, short: "5m", "3h", "2d". */
    public static String getShortTimeAgo(long millis) {
        long minutes = Math.max(0, System.currentTimeMillis() - millis) / 60000;
        return minutes < 60 ? minutes + "m" : minutes < 1440 ? minutes / 60 + "h" : minutes / 1440 + "d";
    }

    /** How long ago, in words: "5 minutes ago". */
    public static String getTimeAgo(long millis) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String currentTimestamp() {
        return getCurrentTimestamp();
    }
}
