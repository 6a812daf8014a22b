package app.form2;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.FieldRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import database.Database;
import preferences.Preferences;

/**
 * The backend's forms: fetches a form with its screens, fields and options into the database
 * (forms/get), sends the answers (forms/submit) or keeps them for the offline sync, and keeps the
 * sticky values for the next form.
 */
public class FormApi {
    /** The form of the launcher row: its record, or the stored one when the backend can't be reached; null when there is none. */
    public Object fetchFormByLauncher(Context context, String launcherId) {
        return fetchForm(context, "launcherid", launcherId);
    }

    public Object fetchFormByLinkedObject(Context context, String linkedObjectId) {
        return fetchForm(context, "linkedobjectid", linkedObjectId);
    }

    private Object fetchForm(Context context, String key, String value) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        params.add(new BasicNameValuePair(key, value));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        String answer = ApiClient.post("forms/get", params, context);
        boolean alreadySubmitted = false;
        if (answer != null) {
            try {
                JSONObject data = new JSONObject(answer).getJSONObject("data");
                alreadySubmitted = "1".equals(data.getJSONArray("forms").getJSONObject(0).optString("alreadysubmitted"));
                EventAccess.store(data);
            } catch (JSONException e) {
                AppLogger.LogWriter.log("FormApi", "forms/get: " + e);
                return null;
            }
        }
        FieldRecord form = Database.findFirst("forms", key, value);
        if (!form.hasKey("id")) return null;
        if (alreadySubmitted) form.values.put("KEY_ALREADY_SUBMITTED", "1");
        return form;
    }

    /** Sends the answers; the backend's reply (status "1", or an error such as "Already Submitted"), or null when it can't be reached. */
    public Object submitForm(Context context, String formId, HashMap<Integer, JSONArray> answers, String launcherId, String linkedObjectId,
                             String anonymous) {
        try {
            String answer = ApiClient.post("forms/submit", submission(context, formId, answers, launcherId, linkedObjectId, anonymous), context);
            return answer == null ? null : new JSONObject(answer);
        } catch (JSONException | IOException e) {
            AppLogger.LogWriter.log("FormApi", "forms/submit: " + e);
            return null;
        }
    }

    /** Keeps the answers (submission id, or "" for a new one; synced "0" until sent) for ApiClient.startOfflineSync. */
    public void submitFormInBackground(Context context, String formId, HashMap<Integer, JSONArray> answers, String launcherId,
                                       String linkedObjectId, String submissionId, String synced, String anonymous) {
        try {
            JSONObject params = new JSONObject();
            for (NameValuePair pair : submission(context, formId, answers, launcherId, linkedObjectId, anonymous)) {
                params.put(pair.getName(), pair.getValue());
            }
            ContentValues row = new ContentValues();
            if (!submissionId.isEmpty()) row.put("id", submissionId);
            row.put("method", "forms/submit");
            row.put("params", params.toString());
            row.put("synced", synced);
            Database.replace("offlinerequests", row);
        } catch (JSONException | IOException e) {
            AppLogger.LogWriter.log("FormApi", "offline forms/submit: " + e);
        }
    }

    /** The answers of all screens in screen order; a picture's file goes along as its Base64 content. */
    private List<NameValuePair> submission(Context context, String formId, HashMap<Integer, JSONArray> answers, String launcherId,
                                           String linkedObjectId, String anonymous) throws JSONException, IOException {
        JSONArray all = new JSONArray();
        synchronized (answers) {
            for (JSONArray screen : new TreeMap<>(answers).values()) {
                for (int i = 0; i < screen.length(); i++) {
                    JSONObject answer = new JSONObject(screen.getJSONObject(i).toString());
                    if (answer.optBoolean("KEY_FORM_ENCODE_FIELD_VALUE")) {
                        byte[] picture = Files.readAllBytes(new File(answer.getString("value")).toPath());
                        answer.put("value", android.util.Base64.encodeToString(picture, android.util.Base64.NO_WRAP));
                    }
                    all.put(answer);
                }
            }
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        params.add(new BasicNameValuePair("formid", formId));
        params.add(new BasicNameValuePair("launcherid", launcherId));
        params.add(new BasicNameValuePair("linkedobjectid", linkedObjectId));
        params.add(new BasicNameValuePair("anonymous", anonymous));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        params.add(new BasicNameValuePair("answers", all.toString()));
        return params;
    }

    /** Keeps each field's value (by field id) for StickyValueStore. */
    public void storeStickyValues(Context context, HashMap<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) Preferences.putString(StickyValueStore.KEY + value.getKey(), value.getValue());
    }
}
