/*
 * Fetches the live poll results through PollsRequest's shared call and response helpers, then
 * reads the reply's "data" array with Gson into PollQuestion objects and attaches them to the
 * response.
 */
package app.polls;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.network.AsyncInputOperations;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.askaquestion.AsyncInputHandler;

/** The results call of the live results (200004, votingpollresults): the questions with their shares. */
public class PollQuestionsHandler implements AsyncInputHandler {
    /**
     * The fragment is not kept, so the handler holds no state.
     */
    public PollQuestionsHandler(PollAnswerFragment fragment) {
    }

    @Override
    public Object handleOperations(AsyncInputOperations operations) {
        try {
            JSONObject answer = PollsRequest.call("votingpollresults", operations);
            VotingResponseObject response = PollsRequest.response(answer);
            if (response != null) {
                // A reply without "data" makes optJSONArray give null and toString throw
                // NullPointerException, which the catch below turns into the generic error
                // response.
                List<PollQuestion> questions = new Gson().fromJson(answer.optJSONArray("data").toString(), new TypeToken<List<PollQuestion>>() {}.getType());
                response.setData(questions);
            }
            // Null when the server sent no reply at all.
            return response;
        } catch (JSONException | NullPointerException e) {
            return new VotingResponseObject(null, "general_alert_message_something_wrong");
        }
    }
}
