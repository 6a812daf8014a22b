package config;

import com.melvovio.app.utils.AppLogger;

import appearance.AppearanceManager;

/**
 * Theme values read from the database: the app's (appearance) and the event's (eventappearance).
 */
public class ThemeColors {
    public static String getValue(String key) {
        return AppearanceManager.INSTANCE.getStringValue(key, AppLogger.appId, null);
    }

    /** The event's value for the key, else the app's. */
    public static String getEventValue(String key, String appId, String eventId) {
        return AppearanceManager.INSTANCE.getStringValue(key, appId, eventId);
    }
}
