package com.melvovio.app.utils;

import preferences.Preferences;

/** Whether the user gets the event's push notifications (on unless turned off). */
public class PushUtils {
    public static boolean isPushEnabled(String eventId) {
        return !"0".equals(Preferences.getString("push_" + eventId, "1"));
    }

    public static void setPushEnabled(String eventId, boolean enabled) {
        Preferences.putString("push_" + eventId, enabled ? "1" : "0");
    }
}
