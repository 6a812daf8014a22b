package com.melvovio.app.utils;

import android.app.Activity;

import database.Database;

/**
 * Checks that the event's data arrived whole before the launcher opens it.
 */
public class EventChecker {
    private static String missing;

    /** Notes the event when its row is not in the database. */
    public static void check(String eventId) {
        missing = Database.count("events", "id", eventId) == 0 ? eventId : null;
    }

    /** True when the checked event can't be opened; the splash then closes. */
    public static boolean handleEvent(Activity activity, String eventId) {
        if (eventId == null || !eventId.equals(missing)) return false;
        AppLogger.LogWriter.log("EventChecker", "event " + eventId + " is not stored");
        return true;
    }
}
