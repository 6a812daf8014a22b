/*
 * Posts the user's networking settings to the backend and reads them back. Every request goes
 * through call, which adds the current event id and at most one name/value pair, then parses the
 * answer as JSON. A null answer or bad JSON gives null. post counts a setting as kept only when
 * the answer's status is "200", and getDiscoverableState is false whenever no answer could be had.
 */
package networking;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;


/** The event's networking (module 19) and the user's settings for it at the backend. */
public class Networking {
    public interface NetworkingListener {
        void onStarted();

        void onFinished();
    }

    public static boolean isEnabled() {
        return FeatureFlags.isFeatureEnabled("19");
    }

    /** Whether the backend lists the user as discoverable. */
    public static Boolean getDiscoverableState(Context context) {
        JSONObject answer = call(context, "networking/discoverable", null, null);
        // optString gives "" for a missing key, so an answer without "discoverable" reads as
        // false.
        return answer != null && "1".equals(answer.optString("discoverable"));
    }

    /** Sends a setting of the user; true when the backend kept it. */
    public static boolean post(Context context, String method, String name, String value) {
        JSONObject answer = call(context, method, name, value);
        // The status is compared as text; a numeric 200 also matches, since optString turns it
        // into "200".
        return answer != null && "200".equals(answer.optString("status"));
    }

    private static JSONObject call(Context context, String method, String name, String value) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        // With no name only the event id is sent, as when getDiscoverableState reads the state.
        if (name != null) params.add(new BasicNameValuePair(name, value));
        try {
            String answer = ApiClient.post(method, params, context);
            return answer == null ? null : new JSONObject(answer);
        } catch (JSONException e) {
            return null;
        }
    }
}
