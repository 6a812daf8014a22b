package inbox;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.PushUtils;

import app.messages.SyncHelper;
import networking.Networking;

/** The event's inbox, with its push notifications on: registered at the backend, then synced. */
public class Inbox {
    public static void refresh(FragmentActivity activity) {
        String eventId = EventSession.getInstance().getEventId();
        if (Networking.post(activity, "push/settings", "push", "1")) PushUtils.setPushEnabled(eventId, true);
        SyncHelper.sync(activity);
        AppLogger.LogWriter.log("Inbox", "refreshed " + eventId);
    }
}
