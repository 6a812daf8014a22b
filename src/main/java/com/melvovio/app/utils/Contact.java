package com.melvovio.app.utils;

import java.util.Map;

/**
 * A database row read through its field names (the launcher and event lists use this form).
 */
public class Contact extends DataRecord {
    public Contact(Map<String, String> values) {
        super(values);
    }

    public String getField(String key) {
        return getOrDefault(key, "");
    }
}
