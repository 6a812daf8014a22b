package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the app's database (or of a server answer): column name to text value.
 */
public class DataRecord {
    public final Map<String, String> values;

    public DataRecord() {
        this(new HashMap<String, String>());
    }

    public DataRecord(Map<String, String> values) {
        this.values = values;
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
