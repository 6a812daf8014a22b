/*
 * Downloads one event's registrant list and hands the "data" object of the answer to
 * EventAccess.store. The event and context are fixed when the store is created, and each fetch
 * makes one call.
 */
package sync;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventAccess;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/** Brings the event's registrants (registrant/list) into the registrant table. */
public class RegistrantStore {
    private final Context context;
    private final String eventId;

    public RegistrantStore(Context context, String eventId) {
        this.context = context;
        this.eventId = eventId;
    }

    public void fetch() {
        String answer = ApiClient.post("registrant/list", Collections.singletonList(new BasicNameValuePair("eventid", eventId)), context);
        // With no answer nothing is stored and nothing is logged.
        if (answer == null) return;
        try {
            // An answer without a "data" object passes null to store.
            EventAccess.store(new JSONObject(answer).optJSONObject("data"));
        } catch (JSONException e) {
            // Bad JSON is only logged; nothing is written here.
            AppLogger.LogWriter.log("RegistrantStore", "registrant/list: " + e);
        }
    }
}
