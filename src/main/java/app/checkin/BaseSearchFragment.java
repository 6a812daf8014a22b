package app.checkin;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PreferenceUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import checkindata.CheckinCounter;
import database.Database;

/**
 * Base of the screens that check registrants in and out. An operation queued with queueCheckIn or
 * queueCheckOut runs after the ones before it, off the main thread (onTaskBackground); its outcome
 * comes back on the main thread (onTaskFinished). checkInRegistrant and checkOutRegistrant write
 * the result code, and an error text, into the registrant's record.
 */
public abstract class BaseSearchFragment extends BaseFragment {
    public abstract Object onTaskBackground(String tag, Object data);

    public abstract void onTaskFinished(String tag, Object data);

    public void onTaskCancelled(String tag, Object data) {
    }

    public void queueCheckIn(Object operation) {
        queue("OPERATION_CHECK_IN", operation);
    }

    public void queueCheckOut(Object operation) {
        queue("OPERATION_CHECK_OUT", operation);
    }

    private void queue(String tag, final Object operation) {
        BackgroundTaskUtil.execute(this, new BackgroundTaskUtil.TaskCallback() {
            public Object doInBackground(String name, Object data) {
                return onTaskBackground(name, data);
            }

            public void onPostExecute(String name, Object result) {
                onTaskFinished(name, result);
            }

            public void onProgressUpdate(String name, Object data) {
            }

            public void onCancelled(String name) {
                onTaskCancelled(name, operation);
            }
        }, tag, operation);
    }

    public void checkInRegistrant(String parentType, String parentId, DataRecord registrant) {
        check(parentType, parentId, registrant, true);
    }

    public void checkOutRegistrant(String parentType, String parentId, DataRecord registrant) {
        check(parentType, parentId, registrant, false);
    }

    /**
     * Online the backend decides (checkin/checkin) and the check-in is kept as synced. Offline, or
     * when the event works offline, it is decided from the device's registrants and check-ins and
     * kept to be synced; so is one whose call got no answer (added to the queue).
     */
    private void check(String parentType, String parentId, DataRecord registrant, boolean checkIn) {
        String eventId = EventSession.getInstance().getEventId();
        boolean online = NetworkUtils.isConnected(TCApplication.getInstance()) && !PreferenceUtils.OfflineSettings.isOfflineEnabled(TCApplication.getInstance(), eventId);
        if (online) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", eventId));
            params.add(new BasicNameValuePair("scancode", registrant.get("scancode")));
            params.add(new BasicNameValuePair("parenttype", parentType));
            params.add(new BasicNameValuePair("parentid", parentId));
            params.add(new BasicNameValuePair("action", checkIn ? "checkin" : "checkout"));
            String answer = ApiClient.post("checkin/checkin", params);
            if (answer != null) {
                try {
                    JSONObject json = new JSONObject(answer);
                    registrant.values.put("result", json.getString("result"));
                    if (json.has("error")) registrant.values.put("error", json.getString("error"));
                    JSONObject checkin = json.optJSONObject("checkin");
                    if (checkin != null) {
                        Database.replace("checkins", EventAccess.values(checkin));
                        registrant.values.put("id", checkin.getString("attendeeid"));
                    } else if (!registrant.has("id")) {
                        // Refused or repeated: the device's registrant of the code, for its name.
                        registrant.values.put("id", Database.firstRow("registrant", "eventid = ? AND scancode = ?", eventId, registrant.get("scancode")).getOrDefault("id", ""));
                    }
                    return;
                } catch (JSONException e) {
                    registrant.values.put("result", "RESULT_FAILED");
                    return;
                }
            }
        }
        DataRecord known = Database.firstRow("registrant", "eventid = ? AND scancode = ?", eventId, registrant.get("scancode"));
        if (!known.has("id")) {
            registrant.values.put("result", "RESULT_INVALID_REGISTRANT");
            return;
        }
        registrant.values.put("id", known.get("id"));
        boolean in = false;
        for (DataRecord attendee : new CheckinCounter(TCApplication.getInstance(), parentType, parentId).getAttendees(1)) {
            if (known.get("id").equals(attendee.get("attendeeid"))) in = true;
        }
        if (in == checkIn) {
            registrant.values.put("result", checkIn ? "RESULT_ALREADY_CHECK_IN" : "RESULT_ALREADY_CHECK_OUT");
            return;
        }
        CheckinCounter.record(known.get("id"), parentType, parentId, checkIn);
        registrant.values.put("result", online ? "RESULT_ADDED_TO_QUEUE" : checkIn ? "RESULT_CHECK_IN_SUCCESS" : "RESULT_CHECK_OUT_SUCCESS");
    }
}
