package com.melvovio.app.utils;

import android.app.Activity;

public class UrlUtils {
    /** The event's web app (events.webappurl), for links in shared texts. */
    public static String webappUrl(Activity activity) {
        return database.Database.getFirst("events", "id", EventSession.getInstance().getEventId()).getOrDefault("webappurl", "");
    }
}
