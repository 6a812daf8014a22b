package com.melvovio.app.utils;

public class PreferenceUtils {
    public static class Links {
        /** Notes that the user left the app for a link, so the app's return is not a new start. */
        public static void setExternalLinkOpened(boolean opened) {
            preferences.Preferences.putString("external_link_opened", String.valueOf(opened));
        }
    }
}
