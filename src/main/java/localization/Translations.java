package localization;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;

import appearance.AppearanceManager;
import database.Database;

import java.util.HashMap;
import java.util.Map;

/**
 * The event's texts (table translations), held in memory for the current event, and its theme
 * values (AppearanceManager).
 */
public class Translations {
    private static final Map<String, String> terms = new HashMap<>();

    /** Reads the app's texts (eventid ""), then the event's. */
    public static synchronized void load(String appId, String eventId) {
        terms.clear();
        for (String id : new String[]{"", eventId}) {
            for (DataRecord row : Database.getRecords("translations", "eventid", id, null)) terms.put(row.get("term"), row.get("value"));
        }
    }

    /** Brings the event's theme up to date. */
    public static void refresh(String appId, String eventId) {
        AppearanceManager.INSTANCE.refreshEventAppearance(appId, eventId);
    }

    /** The event's text for the key, else its theme value; "" when it has neither. */
    public static synchronized String get(String key) {
        String value = terms.get(key);
        if (value == null && AppearanceManager.getCache() != null) {
            value = AppearanceManager.INSTANCE.getString(key, EventSession.getInstance().getEventId());
        }
        return value == null ? "" : value;
    }

    public static String translate(String key) {
        return get(key);
    }

    public static String getLabel(String key) {
        return get(key);
    }

    public static String getString(String key) {
        return get(key);
    }

    public static String getText(String key) {
        return get(key);
    }

    public static String getValue(String key) {
        return get(key);
    }

    public static int translateColor(String key) {
        return getColor(key);
    }

    /** The event's theme colour for the key. */
    public static int getColor(String key) {
        return AppearanceManager.INSTANCE.getThemeColor(key, EventSession.getInstance().getEventId());
    }
}
