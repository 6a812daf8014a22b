package app.messages;

import android.app.Activity;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventAccess;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the app's data up to date with the backend: the events of the app (getEvents).
 * Runs on the calling thread.
 */
public class SyncHelper {
    public static void sync(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", AppLogger.appId));
        String answer = ApiClient.request("getEvents", params, true);
        if (answer == null) return;
        try {
            EventAccess.store(new JSONObject(answer).optJSONObject("data"));
        } catch (JSONException e) {
            AppLogger.LogWriter.log("SyncHelper", "getEvents: " + e);
        }
    }
}
