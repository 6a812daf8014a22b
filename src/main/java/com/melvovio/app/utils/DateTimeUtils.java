package com.melvovio.app.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates and times as the backend writes them ("yyyy-MM-dd HH:mm:ss"), shown the user's way. */
public class DateTimeUtils {
    private static Date parse(String text) {
        try {
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date and time, or "-" when there is none. */
    public static String formatDateTime(Context context, String text) {
        Date date = parse(text);
        return date == null ? "-" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** The time of day, or "" when there is none. */
    public static String formatTime(Context context, String text) {
        Date date = parse(text);
        return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }
}
