/*
 * Gives the event's text for a key by passing it to Translations.get.
 */
package strings;

import localization.Translations;

public class LocalizedStrings {
    public static String getString(String key) {
        return Translations.get(key);
    }
}
