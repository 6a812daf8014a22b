package com.melvovio.app.utils;

import database.Database;

public class FeatureFlags {
    /** The module types whose content a chat message can link to (the attach menu). */
    public static final String FIRST_ATTACHABLE_MODULE = "107", SECOND_ATTACHABLE_MODULE = "1", THIRD_ATTACHABLE_MODULE = "14",
            FOURTH_ATTACHABLE_MODULE = "54", FIFTH_ATTACHABLE_MODULE = "72", SIXTH_ATTACHABLE_MODULE = "44";

    public static boolean isEqual(String expected, String value) {
        return expected.equals(value);
    }

    /** The attendees' module type. */
    public static final String LAUNCHER_KEY = "14";

    /** The title of the event's launcher of the module type, or "". */
    public static String buildLauncherKey(String moduleTypeId, String eventId) {
        return getLauncher(moduleTypeId, eventId).getOrDefault("title", "");
    }

    /** Whether the current event has a launcher row of the module type. */
    public static boolean isFeatureEnabled(String moduleTypeId) {
        return Database.countWhere("launchers", "eventid = ? AND moduletypeid = ?", EventSession.getInstance().getEventId(), moduleTypeId) > 0;
    }

    /** The title of the current event's launcher row of the module type, or "" (the events of the account share their labels). */
    public static String getLabel(String moduleTypeId, String accountId) {
        return getLauncher(moduleTypeId, EventSession.getInstance().getEventId()).getOrDefault("title", "");
    }

    public static boolean isModuleEnabled(String moduleTypeId) {
        return isFeatureEnabled(moduleTypeId);
    }

    /** The id of the event's launcher row of the module type, or "". */
    public static String getContentId(String moduleTypeId, String eventId) {
        return Database.firstRow("launchers", "eventid = ? AND moduletypeid = ?", eventId, moduleTypeId).getOrDefault("id", "");
    }

    /** The event's launcher row of the module type; empty when it has none. */
    public static DataRecord getLauncher(String moduleTypeId, String eventId) {
        return Database.firstRow("launchers", "eventid = ? AND moduletypeid = ?", eventId, moduleTypeId);
    }

    public static String getMenuId(String moduleTypeId, String eventId) {
        return getContentId(moduleTypeId, eventId);
    }

    public static boolean isEnabled(String moduleTypeId) {
        return isFeatureEnabled(moduleTypeId);
    }

    /** Whether the event has a launcher row of the module type. */
    public static boolean isEnabled(String moduleTypeId, String eventId) {
        return getLauncher(moduleTypeId, eventId).get("id") != null;
    }
}
