/*
 * Logs out by removing the saved user, then starts the splash screen again for the same event and
 * closes the current screen.
 */
package logout;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.EventSession;

import session.UserSession;

/** Logs the user out and starts the event again, as a guest. */
public class LogoutHelper {
    public static void logout(Activity activity) {
        UserSession.clearUser(activity);
        // The event id is read from the session here, so the restarted splash opens the event the
        // user was in.
        Intent restart = new Intent(activity, LoopdSplashActivity.class).putExtra("eventid", EventSession.getInstance().getEventId());
        // CLEAR_TOP closes the screens above an existing splash screen in the task, so the user
        // can't go back into the logged-in screens.
        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(restart);
        activity.finish();
    }
}
