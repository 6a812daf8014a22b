/*
 * Fetches a leaderboard user's details from the backend and turns the answer's "data" object into
 * a DataRecord of text values.
 */
package leaderboard;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRecord;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The leaderboard's calls to the backend. */
public class LeaderboardApi {
    /** The user's public details (leaderboard/user), or null when they can't be had. */
    public DataRecord getUser(Context context, String userId) {
        try {
            // A failed call, a missing "data" object or bad JSON all end in the catch below, which
            // logs and returns null.
            JSONObject data = new JSONObject(ApiClient.post("leaderboard/user", Collections.singletonList(new BasicNameValuePair("id", userId))))
                    .getJSONObject("data");
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString gives non-text values as text, so 5 becomes "5" and true becomes
                // "true".
                values.put(key, data.getString(key));
            }
            return new DataRecord(values);
        } catch (Exception e) {
            AppLogger.LogWriter.log("Leaderboard", "user " + userId + ": " + e);
            return null;
        }
    }
}
