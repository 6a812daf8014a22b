package localization;

/** The digital pass texts: the event's texts of the same keys. */
public class DigitalPassStrings {
    public static String get(String key) {
        return Translations.get(key);
    }
}
