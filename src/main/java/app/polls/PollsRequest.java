/*
 * Runs the event's voting calls. execute starts loader 200001 on the fragment and passes the
 * request as AsyncInputOperations in the bundle. handleOperations picks the backend method by
 * operation id, posts the request's params, and turns the JSON reply into a VotingResponseObject.
 * The static call and response helpers are also used by PollQuestionsHandler.
 */
package app.polls;

import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollQuestionObject;
import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.askaquestion.AsyncInputHandler;

/**
 * The voting calls of the poll screens, by operation id: 200001 the event's polls
 * (votingpolls), 200002 a poll's questions (votingpollquestions), 200003 a vote (vote).
 */
public class PollsRequest implements AsyncInputHandler {
    private final Fragment fragment;

    public PollsRequest(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Loads the event's polls into the fragment (loader 200001). */
    @SuppressWarnings("unchecked")
    public void execute() {
        FragmentActivity activity = fragment.getActivity();
        // With no activity the fragment is detached, so nothing is loaded.
        if (activity == null) return;
        String eventId = EventSession.getInstance().getEventId();
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(activity, eventId)));
        // udid is the device's ANDROID_ID secure setting.
        params.add(new ParcelableNameValuePair("udid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
        Bundle bundle = new Bundle();
        bundle.putParcelable("votingRequestObject", new AsyncInputOperations(200001, new VotingRequestObject(params, true)));
        // The cast throws ClassCastException unless the fragment implements
        // LoaderManager.LoaderCallbacks. restartLoader discards any earlier loader with id 200001,
        // and forceLoad starts the new load at once.
        activity.getSupportLoaderManager().restartLoader(200001, bundle, (LoaderManager.LoaderCallbacks<Object>) fragment).forceLoad();
    }

    /**
     * Posts the request's params to the named backend method. A null reply gives null, and text
     * that is not JSON throws JSONException.
     */
    static JSONObject call(String method, AsyncInputOperations operations) throws JSONException {
        String answer = ApiClient.post(method, operations.getRequest().getParams());
        return answer == null ? null : new JSONObject(answer);
    }

    static VotingResponseObject response(JSONObject answer) {
        // Null in gives null out. Otherwise status and error are read, each null when its key is
        // absent.
        return answer == null ? null : new VotingResponseObject(answer.optString("status", null), answer.optString("error", null));
    }

    @Override
    public Object handleOperations(AsyncInputOperations operations) {
        try {
            Gson gson = new Gson();
            // Ids outside 200001 to 200003 return null, the same result as getting no reply.
            switch (operations.getId()) {
                case 200001: {
                    JSONObject answer = call("votingpolls", operations);
                    VotingResponseObject response = response(answer);
                    if (response != null) {
                        // A reply without "polls" throws NullPointerException on toString, which
                        // ends in the generic error response below.
                        response.setPolls(gson.fromJson(answer.optJSONArray("polls").toString(), new TypeToken<List<PollObject>>() {}.getType()));
                    }
                    return response;
                }
                case 200002: {
                    JSONObject answer = call("votingpollquestions", operations);
                    VotingResponseObject response = response(answer);
                    if (response != null) {
                        List<PollQuestionObject> questions = gson.fromJson(answer.optJSONArray("data").toString(), new TypeToken<List<PollQuestionObject>>() {}.getType());
                        response.setData(questions);
                    }
                    return response;
                }
                case 200003:
                    // A vote returns only status and error, with no payload.
                    return response(call("vote", operations));
                default:
                    return null;
            }
        } catch (JSONException | NullPointerException e) {
            // Parse errors and missing arrays both end here, with a null status and a fixed error
            // key.
            return new VotingResponseObject(null, "general_alert_message_something_wrong");
        }
    }
}
