package com.melvovio.app.utils;

import java.util.Map;

/**
 * A database row read through its field names (the launcher and event lists use this form).
 */
public class FieldRecord extends DataRecord {
    public FieldRecord(Map<String, String> values) {
        super(values);
    }

    public String getField(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    /** Makes the image path in the field a whole URL on the backend's host. */
    public void prepareImage(String key) {
        String path = get(key);
        if (StringUtils.isEmpty(path) || path.startsWith("http")) return;
        java.net.URI backend = java.net.URI.create(AppConfig.getBackendUrl(com.melvovio.app.TCApplication.getInstance()));
        values.put(key, backend.resolve("/" + path.replaceFirst("^/", "")).toString());
    }
}
