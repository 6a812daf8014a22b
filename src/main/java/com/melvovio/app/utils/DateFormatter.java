package com.melvovio.app.utils;

import android.app.Activity;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    /** The date in the user's format, e.g. "Dec 18, 2026". */
    public static String format(Activity activity, Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** A time in milliseconds since 1970: the time of day when it is today, else the date. */
    public static String formatDate(long millis) {
        Date date = new Date(millis);
        boolean today = android.text.format.DateUtils.isToday(millis);
        return (today ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT)).format(date);
    }

    /** A time in seconds since 1970, as the date and time. */
    public static String formatTimestamp(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(seconds * 1000));
    }

    public static String formatTimestampFull(Context context, long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(seconds * 1000));
    }

    /** The time of day; the setting is the event's date format (DeviceUtils.getDateSettings). */
    public static String formatTime(Context context, Date date, String setting) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static String formatDate(Context context, Date date, String setting) {
        return setting == null || setting.isEmpty() ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                : new SimpleDateFormat(setting).format(date);
    }

    /** The date text (in the pattern) in the app's date format; the text itself when it does not parse. */
    public static String formatDate(Context context, String date, String pattern) {
        try {
            return formatDate(context, new SimpleDateFormat(pattern, java.util.Locale.ENGLISH).parse(date));
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    public static String formatDate(Context context, Date date) {
        return formatDate(context, date, "");
    }

    public static String formatDateTime(Context context, Date date) {
        return formatDate(context, date) + " " + formatTime(context, date);
    }

    public static String formatTime(Context context, Date date) {
        return formatTime(context, date, "");
    }

    /** The time relative to now, e.g. "5 minutes ago". */
    public static String formatRelative(long millis) {
        return TimeUtils.getTimeAgo(millis);
    }

    /** The date text in another format ("" when it does not parse). */
    public static String reformat(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to, java.util.Locale.ENGLISH).format(new SimpleDateFormat(from, java.util.Locale.ENGLISH).parse(date));
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    /** A time of day (HH:mm:ss) in the pattern. */
    public static String formatTime(Context context, String time, String pattern) {
        return reformat(time, "HH:mm:ss", pattern);
    }
}
