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
    public static String getLanguage(Activity activity, String eventId) {
        Locale locale = Locale.getDefault();
        String device = "zh".equals(locale.getLanguage()) ? locale.getLanguage() + "_" + locale.getCountry() : locale.getLanguage();
        return activity == null ? device : prefs(activity).getString(eventId + "_language", device);
    }

    /** A random id made on first use and kept for the installation. */
    public static String getDeviceId(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        String id = prefs.getString("deviceid", null);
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
}
