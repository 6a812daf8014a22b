/*
 * A row held as a map from column name to text, filled from a cursor's current row or from a map
 * the caller gives. Every getter reads through get, so a missing column and a column holding null
 * look the same. The many aliases differ only in whether they fall back to null, "" or the
 * caller's default.
 */
package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the app's database (or of a server answer): column name to text value.
 */
public class DataRecord {
    /**
     * Public and mutable; the map-taking constructor keeps the caller's own map, so changes made
     * through either side are seen by both.
     */
    public final Map<String, String> values;

    public DataRecord() {
        this(new HashMap<String, String>());
    }

    public DataRecord(Map<String, String> values) {
        this.values = values;
    }

    /** The cursor's current row. */
    public DataRecord(android.database.Cursor cursor) {
        this();
        // Copies each column of the row the cursor is on, so the cursor must already be moved to a
        // row; when two columns share a name, the later one wins.
        for (int i = 0; i < cursor.getColumnCount(); i++) values.put(cursor.getColumnName(i), cursor.getString(i));
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public String getOrDefault(String key, String defaultValue) {
        // A key mapped to null gives the default just as an absent key does: with {"name"=null},
        // getOrDefault("name", "x") returns "x".
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public String getString(String key) {
        return get(key);
    }

    /** The value, or (emptyIfNull) "" where the row has none. */
    public String getString(String key, boolean emptyIfNull) {
        String value = get(key);
        return value == null && emptyIfNull ? "" : value;
    }

    public String getString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public String getValue(String key) {
        return get(key);
    }

    public String getValue(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public boolean hasKey(String key) {
        // False both when the key is absent and when it maps to null.
        return get(key) != null;
    }

    /** Whether the key holds a non-empty value. */
    public boolean hasValue(String key) {
        return !StringUtils.isEmpty(get(key));
    }

    public boolean has(String key) {
        return hasKey(key);
    }

    public String getString(String key, String defaultValue, boolean emptyIfNull) {
        return getOrDefault(key, defaultValue);
    }

    public boolean hasAny(String... keys) {
        for (String key : keys) if (hasKey(key)) return true;
        return false;
    }

    public String getUrl(String key, boolean emptyIfNull) {
        return getString(key, emptyIfNull);
    }

    /** The field's value, "" when the row has none. */
    public String getField(String key) {
        return getOrDefault(key, "");
    }

    public String getField(String key, boolean emptyIfNull) {
        return getString(key, emptyIfNull);
    }

    public String getStringOr(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public String getValue(String key, boolean emptyIfNull) {
        return getString(key, emptyIfNull);
    }

    public boolean containsKey(String key) {
        return hasKey(key);
    }

    public String getValueOrDefault(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public String optString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }
}
