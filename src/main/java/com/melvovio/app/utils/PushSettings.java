/*
 * Forwards the per-event push check to PushUtils, so both read the same stored value.
 */
package com.melvovio.app.utils;

public class PushSettings {
    public static boolean isPushEnabled(String eventId) {
        return PushUtils.isPushEnabled(eventId);
    }
}
