package com.melvovio.app.utils;

import android.content.Context;

/**
 * The event the user is in.
 */
public class EventSession {
    private static final EventSession instance = new EventSession();
    private String eventId;

    public static EventSession getInstance() {
        return instance;
    }

    public void setEvent(Context context, String eventId) {
        this.eventId = eventId;
    }

    public void selectEvent(Context context, String eventId) {
        setEvent(context, eventId);
    }

    public String getEventId() {
        return eventId;
    }

    public static EventSession getCurrent() {
        return instance;
    }

    public String getId() {
        return eventId;
    }

    /** The account the app's events belong to (the app id). */
    public String getAccountId() {
        return AppLogger.appId;
    }

    /** The event's share setting (events.allowshare): "1" lets the user share its items. */
    public String getShareSetting() {
        return database.Database.getFirst("events", "id", eventId).getOrDefault("allowshare", "0");
    }

    /** The event's name. */
    public String getEventTitle(Context context) {
        return database.Database.getFirst("events", "id", eventId).getOrDefault("name", "");
    }
}
