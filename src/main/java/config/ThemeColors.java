package config;

import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.StringUtils;

import database.Database;

/**
 * Theme values read from the database: the app's (appearance) and the event's (eventappearance).
 */
public class ThemeColors {
    public static String getValue(String key) {
        return Database.firstRow("appearance", "appid = ? AND controlname = ?", AppLogger.appId, key).get("value");
    }

    /** The event's value for the key, else the app's. */
    public static String getEventValue(String key, String appId, String eventId) {
        String value = Database.firstRow("eventappearance", "eventid = ? AND controlname = ?", eventId, key).get("value");
        return StringUtils.isEmpty(value) ? Database.firstRow("appearance", "appid = ? AND controlname = ?", appId, key).get("value") : value;
    }
}
