/*
 * Keeps device settings in the private "device" preferences: a generated device id, the metric
 * unit, and per-event settings stored under keys prefixed with the event id. getLanguage reads the
 * key that saveSetting writes for "language" and otherwise falls back to the device locale.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    /** The language chosen for the event, else the device's (language_COUNTRY for Chinese). */
    /** The languages the app has texts in, by code. */
    public static final java.util.Map<String, String> supportedLanguages = new java.util.HashMap<>();
    static {
        for (String code : new String[]{"en", "de", "fr", "nl", "es", "it", "pt", "zh", "zh_TW", "ja"}) supportedLanguages.put(code, code);
    }

    public static void saveSetting(Activity activity, String eventId, String key, String value) {
        // Stored under eventId_key, so saveSetting(activity, "42", "language", "de") is what
        // getLanguage(activity, "42") later reads.
        prefs(activity).edit().putString(eventId + "_" + key, value).apply();
    }

    public static MetricUnit getMetricUnit(Activity activity) {
        // The stored text must be an enum constant's name; any other text makes valueOf throw
        // IllegalArgumentException.
        return MetricUnit.valueOf(prefs(activity).getString("metricunit", MetricUnit.METRIC.name()));
    }

    public static void setMetricUnit(Context context, String unit) {
        prefs(context).edit().putString("metricunit", unit).apply();
    }

    public static String getLanguage(Activity activity, String eventId) {
        Locale locale = Locale.getDefault();
        // Chinese locales keep the country, e.g. zh_TW; other languages give only the code, e.g.
        // "de".
        String device = "zh".equals(locale.getLanguage()) ? locale.getLanguage() + "_" + locale.getCountry() : locale.getLanguage();
        // With no activity there are no preferences to read, so the event's saved language is
        // ignored.
        return activity == null ? device : prefs(activity).getString(eventId + "_language", device);
    }

    /** A random id made on first use and kept for the installation. */
    public static String getDeviceId(Context activity) {
        SharedPreferences prefs = prefs(activity);
        String id = prefs.getString("deviceid", null);
        // Made once and written before it is returned, so later calls read the same value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceid", id).apply();
        }
        return id;
    }

    /** The event's date format (events.dateformat), or "" for the device's. */
    public static String getDateSettings(Activity activity, String eventId) {
        return database.Database.getFirst("events", "id", eventId).getOrDefault("dateformat", "");
    }

    public static String getLanguage(String eventId) {
        return getLanguage(null, eventId);
    }

    public static String getUdid(Context context) {
        return getDeviceId(context);
    }
}
