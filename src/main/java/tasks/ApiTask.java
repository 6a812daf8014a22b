package tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import callbacks.TaskCallback;
import database.Database;
import localization.Translations;

/**
 * Runs a backend call as the user with the query (q) and the current event, and stores the
 * tables of its answer in place of the event's rows (EventAccess.store), so the screen reads the result from the database.
 */
public class ApiTask extends AsyncTask<String, Void, String> {
    private final TaskCallback callback;
    private final String method;
    private final List<NameValuePair> params = new ArrayList<>();

    public ApiTask(TaskCallback callback, Activity activity, String method, List<? extends NameValuePair> params) {
        this.callback = callback;
        this.method = method;
        if (params != null) this.params.addAll(params);
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    /** The error of the call, or null when its answer is stored. */
    @Override
    protected String doInBackground(String... query) {
        if (query.length > 0) params.add(new BasicNameValuePair("q", query[0]));
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        String answer = ApiClient.post(method, params);
        if (answer == null) return Translations.get("general_alert_message_something_wrong");
        try {
            JSONObject json = new JSONObject(answer);
            if (json.has("error")) return Translations.get(json.getString("error"));
            JSONObject data = json.optJSONObject("data");
            // The answer's tables replace the event's rows, also when they come back empty.
            for (java.util.Iterator<String> tables = data == null ? java.util.Collections.<String>emptyIterator() : data.keys(); tables.hasNext(); ) {
                String table = tables.next();
                if (Database.columns(table).contains("eventid")) Database.delete(table, "eventid = ?", new String[]{EventSession.getInstance().getEventId()});
            }
            EventAccess.store(data);
            return null;
        } catch (JSONException e) {
            return Translations.get("general_alert_message_something_wrong");
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) callback.onComplete();
        else callback.onError(error);
    }
}
