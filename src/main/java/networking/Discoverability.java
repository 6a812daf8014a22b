/*
 * Reads and changes whether the user is discoverable in networking. A choice is posted to the
 * backend and stored locally only when the backend answers status 200. isDiscoverable reads only
 * that local copy, which is "0" until a choice has been kept.
 */
package networking;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import localization.Translations;
import preferences.Preferences;
import repository.Repository;
import session.UserSession;

/** Whether other attendees find the user in networking: kept at the backend and here. */
public class Discoverability {
    public static boolean isAvailable() {
        return Networking.isEnabled() && UserSession.isLoggedIn();
    }

    public static boolean isDiscoverable(Context context) {
        // The key includes the user id, so each user on the device has their own value. With
        // nobody logged in the id is null, and the key ends in "null".
        return "1".equals(Preferences.getString("discoverable_" + UserSession.getUserId(context), "0"));
    }

    /** Sends the choice; kept here when the backend kept it. */
    static boolean keep(Context context, boolean discoverable) {
        boolean kept = Networking.post(context, "networking/discoverable", "discoverable", discoverable ? "1" : "0");
        if (kept) Preferences.putString("discoverable_" + UserSession.getUserId(context), discoverable ? "1" : "0");
        return kept;
    }

    /**
     * The post is made on a new thread because it is a network call. A failure shows a toast on
     * the UI thread, while success shows nothing.
     */
    public static void setDiscoverable(final Activity activity, Repository caller, final boolean discoverable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!keep(activity, discoverable)) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, Translations.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
