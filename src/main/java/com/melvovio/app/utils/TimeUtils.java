package com.melvovio.app.utils;

public class TimeUtils {
    /** Seconds since 1970, as the backend expects them. */
    public static String getCurrentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
