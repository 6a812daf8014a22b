package com.melvovio.app.utils;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The text without its surrounding and repeated white space. */
    public static String cleanText(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    /** The initials of a name: "Ana Silva" gives "AS". */
    public static String getInitials(String name) {
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+")) if (!part.isEmpty()) initials.append(Character.toUpperCase(part.charAt(0)));
        return initials.toString();
    }

    public static String formatText(String text) {
        return StringUtils.formatText(text);
    }

    /** The first letter of the name, upper case; "" for none. */
    public static String initial(String name) {
        return name == null || name.trim().isEmpty() ? "" : name.trim().substring(0, 1).toUpperCase();
    }
}
