package com.melvovio.app.utils;

import database.Database;

public class FeatureFlags2 {
    public static boolean isEqual(String expected, String value) {
        return expected.equals(value);
    }

    /** Whether the current event has a launcher row of the module type. */
    public static boolean isFeatureEnabled(String moduleTypeId) {
        return Database.countWhere("launchers", "eventid = ? AND moduletypeid = ?", EventSession.getInstance().getEventId(), moduleTypeId) > 0;
    }

    public static boolean isModuleEnabled(String moduleTypeId) {
        return isFeatureEnabled(moduleTypeId);
    }

    /** The id of the event's launcher row of the module type, or "". */
    public static String getContentId(String moduleTypeId, String eventId) {
        return Database.firstRow("launchers", "eventid = ? AND moduletypeid = ?", eventId, moduleTypeId).getOrDefault("id", "");
    }

    public static String getMenuId(String moduleTypeId, String eventId) {
        return getContentId(moduleTypeId, eventId);
    }

    public static boolean isEnabled(String moduleTypeId) {
        return isFeatureEnabled(moduleTypeId);
    }
}
