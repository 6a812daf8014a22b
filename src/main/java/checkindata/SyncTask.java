/*
 * Syncs the current event's check-ins with the backend in one checkin/sync call. Unsynced local
 * rows are sent as a JSON array, and every check-in in the reply is written back with synced set
 * to "1". The static sync does the work and can run without a task. Run as an AsyncTask, it
 * reports start, the number of rows sent, and then error or completion to the TaskCallback on the
 * main thread.
 */
package checkindata;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import callbacks.TaskCallback;
import database.Database;
import localization.Translations;

/**
 * Syncs the event's check-ins both ways (checkin/sync): sends the unsynced ones and keeps all the
 * backend holds, from every device, as synced.
 */
public class SyncTask extends AsyncTask<Void, String, String> {
    private final TaskCallback callback;

    public SyncTask(Context context, TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(Void... none) {
        return sync(this);
    }

    /** The error, or null when the check-ins are in sync. */
    public static String sync(SyncTask progress) {
        String eventId = EventSession.getInstance().getEventId();
        // Only this event's rows with synced '0' are sent. This includes rows marked deleted, so a
        // deletion also reaches the backend.
        List<DataRecord> unsynced = Database.getListFromDb("checkins", "synced = '0' AND eventid = ?", new String[]{eventId});
        JSONArray sent = new JSONArray();
        for (DataRecord row : unsynced) {
            JSONObject checkin = new JSONObject();
            for (String key : row.values.keySet()) {
                // Every column except synced is sent, each one as a string.
                if (!key.equals("synced")) put(checkin, key, row.get(key));
            }
            sent.put(checkin);
        }
        // Progress is the count of rows being sent, such as "3". When no task is given, nothing is
        // published.
        if (progress != null) progress.publishProgress(String.valueOf(unsynced.size()));
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("checkins", sent.toString()));
        String answer = ApiClient.post("checkin/sync", params);
        try {
            // A missing reply is turned into an error object, so it takes the same path as an
            // error from the server.
            JSONObject json = new JSONObject(answer == null ? "{\"error\": \"general_alert_message_something_wrong\"}" : answer);
            // An error ends the sync before anything is stored, so the local rows keep synced '0'
            // and are sent again on the next sync.
            if (json.has("error")) return Translations.get(json.getString("error"));
            JSONArray rows = json.getJSONObject("data").getJSONArray("checkins");
            for (int i = 0; i < rows.length(); i++) {
                // Each returned row replaces the local one and is marked synced, including the
                // rows that were just sent.
                ContentValues values = EventAccess.values(rows.getJSONObject(i));
                values.put("synced", "1");
                Database.replace("checkins", values);
            }
            return null;
        } catch (JSONException e) {
            return Translations.get("general_alert_message_something_wrong");
        }
    }

    /**
     * Rethrows the checked JSONException as an unchecked exception, so it can be called from the
     * loop above.
     */
    private static void put(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void onProgressUpdate(String... sent) {
        callback.onProgress(sent[0]);
    }

    @Override
    protected void onPostExecute(String error) {
        // Runs on the main thread. A non-null result is the translated error message.
        if (error != null) callback.onError(error);
        else callback.onComplete();
    }
}
