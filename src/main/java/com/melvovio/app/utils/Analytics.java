package com.melvovio.app.utils;

/**
 * Usage tracking: what the user opened (a type such as "event" and its id), written to the log.
 */
public class Analytics {
    public static final Analytics instance = new Analytics();
    public static final Analytics tracker = instance;

    public void track(String type, String id) {
        AppLogger.LogWriter.log("Analytics", type + " " + id);
    }

    /** An action on an item, e.g. ("adclick", "ad", id). */
    public void track(String action, String type, String id) {
        instance.track(action, type + " " + id);
    }

    public void track(String action, String type, String id, common.Pair<String, String> detail) {
        instance.track(action, type + " " + id + " " + detail.first + "=" + detail.second);
    }

    public static class AnalyticsTracker {
        public static void track(String type, String id) {
            instance.track(type, id);
        }
    }
}
