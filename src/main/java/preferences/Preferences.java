/*
 * Stores and reads strings in the app's private "app" shared preferences, reached through the
 * application instance so callers need no context.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;

/** The app's own stored values. */
public class Preferences {
    private static SharedPreferences prefs() {
        return TCApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }
}
