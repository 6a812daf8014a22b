package com.melvovio.app.utils;

public class PreferenceUtils {
    public static final PreferenceUtils instance = new PreferenceUtils();

    /** The app's stored values of the name (e.g. NETWORKING_PREFERENCE). */
    public static android.content.SharedPreferences getPreferences(android.content.Context context, String name) {
        return context.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
    }

    /** Whether the event is set to check in offline, from the registrants on the device. */
    public static class OfflineSettings {
        public static boolean isOfflineEnabled(android.content.Context context, String eventId) {
            return context.getSharedPreferences("checkin", android.content.Context.MODE_PRIVATE).getBoolean("offline_" + eventId, false);
        }
    }

    /**
     * Whether the event's check-in counts were fetched in the last ten seconds; a fetch that is
     * not skipped is noted as the latest.
     */
    public synchronized boolean hasRecentCheckinCount(android.content.Context context, String eventId) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("checkin", android.content.Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("checkincount_" + eventId, 0) < 10000) return true;
        prefs.edit().putLong("checkincount_" + eventId, now).apply();
        return false;
    }

    public static class Links {
        /** Notes that the user left the app for a link, so the app's return is not a new start. */
        public static void setExternalLinkOpened(boolean opened) {
            preferences.Preferences.putString("external_link_opened", String.valueOf(opened));
        }
    }
}
