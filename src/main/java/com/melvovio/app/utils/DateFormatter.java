package com.melvovio.app.utils;

import android.app.Activity;

import java.text.DateFormat;
import java.util.Date;

public class DateFormatter {
    /** The date in the user's format, e.g. "Dec 18, 2026". */
    public static String format(Activity activity, Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
