package app.messages;

import android.app.Activity;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import session.UserSession;

/**
 * Brings the app's data up to date with the backend: the waiting offline requests and hunt scans,
 * the events of the app (getEvents) and the current event's messages and notifications
 * (getMessages). Runs on the calling thread.
 */
public class SyncHelper {
    public static void sync(Activity activity) {
        ApiClient.startOfflineSync(activity);
        new app.velrino.VelriNoManager().startSync();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", AppLogger.appId));
        store("getEvents", params);
        String eventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(eventId)) return;
        params.add(new BasicNameValuePair("eventid", eventId));
        params.addAll(UserSession.getRequestParams(TCApplication.getInstance(), AppLogger.appId, eventId));
        store("getMessages", params);
    }

    private static void store(String method, List<NameValuePair> params) {
        String answer = ApiClient.request(method, params, true);
        if (answer == null) return;
        try {
            EventAccess.store(new JSONObject(answer).optJSONObject("data"));
        } catch (JSONException e) {
            AppLogger.LogWriter.log("SyncHelper", method + ": " + e);
        }
    }
}
