package com.melvovio.app.utils;

import java.util.TimeZone;

/** Texts about the event's dates. */
public class EventUtils {
    /** The time zone that the event's entered times are in (the device's), after a date: " (CET)". */
    public static String dateSuffix(String eventId) {
        return " (" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + ")";
    }
}
