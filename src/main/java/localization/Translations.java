package localization;

import android.graphics.Color;

import com.melvovio.app.utils.DataRecord;

import database.Database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's texts (table translations) and theme values (tables appearance and
 * eventappearance), held in memory for the current event.
 */
public class Translations {
    private static final Map<String, String> terms = new HashMap<>();
    private static final Map<String, String> theme = new HashMap<>();

    /** Reads the event's texts. */
    public static synchronized void load(String appId, String eventId) {
        terms.clear();
        for (DataRecord row : Database.getRecords("translations", "eventid", eventId, null)) {
            terms.put(row.get("term"), row.get("value"));
        }
    }

    /** Reads the app's theme values, then the event's, which win. */
    public static synchronized void refresh(String appId, String eventId) {
        theme.clear();
        put(Database.getRecords("appearance", "appid", appId, null));
        put(Database.getRecords("eventappearance", "eventid", eventId, null));
    }

    private static void put(List<DataRecord> rows) {
        for (DataRecord row : rows) theme.put(row.get("controlname"), row.get("value"));
    }

    /** The event's text for the key, else its theme value; "" when it has neither. */
    public static synchronized String get(String key) {
        String value = terms.containsKey(key) ? terms.get(key) : theme.get(key);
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

    public static String getValue(String key) {
        return get(key);
    }

    /** The theme colour for the key (#RRGGBB or #AARRGGBB); black when none is set. */
    public static int getColor(String key) {
        try {
            return Color.parseColor(getValue(key));
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }
}
