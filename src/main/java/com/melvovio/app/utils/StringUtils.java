package com.melvovio.app.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** The text with its HTML entities (&amp;amp; ...) turned back into characters. */
    public static String unescape(String text) {
        return text == null ? null : android.text.Html.fromHtml(text).toString();
    }

    /** The initials of first and last name, as the profile shows them without a picture. */
    public static String joinName(String firstName, String lastName) {
        return DisplayUtils.getInitials((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName));
    }

    /** The singular of a plural table or type name: "sessions" gives "session". */
    public static String toSingular(String text) {
        return text.endsWith("s") ? text.substring(0, text.length() - 1) : text;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    public static boolean hasValue(String text) {
        return !isEmpty(text);
    }

    public static String getInitials(String firstName, String lastName) {
        return joinName(firstName, lastName);
    }

    /** The HTML text as plain text. */
    public static String formatText(String text) {
        return text == null ? "" : android.text.Html.fromHtml(text).toString().trim();
    }

    /** The text with its HTML characters escaped, as the backend stores answers. */
    public static String encode(String text) {
        return android.text.TextUtils.htmlEncode(text);
    }

    /** The text that encode escaped. */
    public static String decode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** A conversation's name, or for one without a name the other registrant's. */
    public static String getConversationTitle(DataRecord conversation) {
        if (conversation.get("name") != null || !conversation.has("one_on_one_registrant_id")) return conversation.get("name");
        DataRecord registrant = database.Database.getRecord("registrant", "id", conversation.get("one_on_one_registrant_id"));
        return joinNames(registrant.get("firstname"), registrant.get("name"));
    }

    /** The non-empty parts joined by the separator, e.g. "Analyst at Nordlab". */
    public static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (isEmpty(part)) continue;
            if (joined.length() > 0) joined.append(separator);
            joined.append(part);
        }
        return joined.toString();
    }

    public static String joinNames(String firstName, String lastName) {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }
}
