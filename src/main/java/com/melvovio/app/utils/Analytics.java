package com.melvovio.app.utils;

/**
 * Usage tracking: what the user opened (a type such as "event" and its id), written to the log.
 */
public class Analytics {
    public static final Analytics instance = new Analytics();

    public void track(String type, String id) {
        AppLogger.log("Analytics", type + " " + id);
    }

    public static class AnalyticsTracker {
        public static void track(String type, String id) {
            instance.track(type, id);
        }
    }
}
