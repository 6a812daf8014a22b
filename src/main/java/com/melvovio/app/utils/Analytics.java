package com.melvovio.app.utils;

import common.Pair;

/**
 * Usage tracking: what the user opened or did (an action, the type of item and its id), written
 * to the log. Reached as Analytics.instance, Analytics.tracker or statically.
 */
public class Analytics {
    public static final Analytics instance = new Analytics();
    public static final Tracker tracker = new Tracker();

    public void track(String type, String id) {
        AppLogger.LogWriter.log("Analytics", type + " " + id);
    }

    /** An action on an item, e.g. ("adclick", "ad", id). */
    public static void track(String action, String type, String id) {
        instance.track(action, type + " " + id);
    }

    public void trackEvent(String action, String type, String id, String detail) {
        track(action, type, id + " " + detail);
    }

    public void logEvent(String type, String id, String screen) {
        track(type, id + " " + screen);
    }

    public void trackView(String type, String id) {
        track("view:" + type, id);
    }

    public static void trackEvent(String action, String type, String id) {
        track(action, type, id);
    }

    /** A screen on an item, e.g. ("registrant", id). */
    public static void trackScreen(String type, String id) {
        instance.trackView(type, id);
    }

    public static void trackAction(String action, String type, String id) {
        track(action, type, id);
    }

    /** A mail to the item's address. */
    public static void trackEmailAction(String action, String type, String id, String email) {
        track(action, type, id + " " + email);
    }

    public static void trackParameter(String name, String value) {
        instance.track(name, value);
    }

    public static class Tracker {
        public void track(String action, String type, String id) {
            Analytics.track(action, type, id);
        }

        public void track(String action, String type, String id, Pair<String, String> detail) {
            Analytics.track(action, type, id + " " + detail.first + "=" + detail.second);
        }

        public void track(String action, String type, String id, String detail) {
            Analytics.track(action, type, id + " " + detail);
        }

        public void trackEvent(String type, String id) {
            instance.track(type, id);
        }

        public void track(String type, String id) {
            instance.track(type, id);
        }

        public void setDimension(String name, String value) {
            instance.track("dimension:" + name, value);
        }

        public void trackScreen(String type, String id) {
            instance.track("screen:" + type, id);
        }

        public void trackEvent(String action, String type, String id, String detail) {
            track(action, type, id, detail);
        }

        public void trackEvent(String action, String type, String id) {
            Analytics.track(action, type, id);
        }
    }

    public static class AnalyticsTracker {
        public static void track(String type, String id) {
            instance.track(type, id);
        }

        /** An action on an item, with its details (name and value). */
        @SafeVarargs
        public static void trackEvent(String action, String type, String id, common.Pair<String, String>... details) {
            StringBuilder text = new StringBuilder(id);
            for (common.Pair<String, String> detail : details) text.append(' ').append(detail.first).append('=').append(detail.second);
            Analytics.track(action, type, text.toString());
        }

        /** A value that the next tracked actions carry, e.g. the launcher a screen came from. */
        public static void setDimension(String name, String value) {
            trackParameter(name, value);
        }
    }
}
