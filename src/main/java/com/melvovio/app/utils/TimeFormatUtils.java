package com.melvovio.app.utils;

/** A moment (ms since 1970) as the reviews show it: how long ago. */
public class TimeFormatUtils {
    public static String formatTimestamp(long millis) {
        return TimeUtils.getTimeAgo(millis);
    }
}
