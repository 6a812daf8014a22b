package com.melvovio.app.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** The text with its HTML entities (&amp;amp; ...) turned back into characters. */
    public static String unescape(String text) {
        return text == null ? null : android.text.Html.fromHtml(text).toString();
    }
}
