/*
 * Turns an operation's id into one backend call, and the JSON reply into the loader's result.
 * After a refresh that result is a QuestionRequestObject; after a send it is a stored DataRecord
 * or a translated error text; otherwise it is null. store serves both paths and writes each
 * reply's data object into the question table.
 */
package app.askaquestion;

import android.app.Activity;
import android.content.ContentValues;

import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.network.AsyncInputOperations;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import database.Database;
import localization.Translations;

/**
 * The question calls, by operation id: 10033 refreshes a question (question/get) into the
 * question table, 100014 sends an answer (question/answer) and 100015 a new question
 * (question/add); both store and hand back the question's record, or the error's text.
 */
public class QuestionOperationHandler implements AsyncInputHandler {
    /**
     * The activity is not kept, and the handler holds no state between calls.
     */
    public QuestionOperationHandler(Activity activity) {
    }

    /**
     * Every key is copied with optString, so numbers and nested objects are kept as their text, in
     * both the table row and the returned record.
     */
    private static DataRecord store(JSONObject question) {
        ContentValues values = new ContentValues();
        DataRecord record = new DataRecord();
        for (Iterator<String> keys = question.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, question.optString(key));
            record.values.put(key, question.optString(key));
        }
        Database.replace("question", values);
        return record;
    }

    @Override
    public Object handleOperations(AsyncInputOperations operations) {
        try {
            if (operations.getId() == 10033) {
                String answer = ApiClient.post("question/get", operations.getRequest().getParams());
                // A null reply, or one without a data object, gives null. The record that store
                // returns is dropped here.
                JSONObject data = answer == null ? null : new JSONObject(answer).optJSONObject("data");
                if (data == null) return null;
                store(data);
                return new QuestionRequestObject(operations.getRequest().getParams(), false);
            }
            if (operations.getId() == 100014 || operations.getId() == 100015) {
                String call = operations.getId() == 100014 ? "question/answer" : "question/add";
                // String.valueOf turns a null reply into the text "null", which JSONObject rejects
                // with JSONException, so a missing answer ends in the catch's generic message.
                JSONObject answer = new JSONObject(String.valueOf(ApiClient.post(call, operations.getRequest().getParams())));
                // When a "200" reply lacks data, getJSONObject throws, and that also lands in the
                // catch.
                if ("200".equals(answer.optString("status"))) return store(answer.getJSONObject("data"));
                return Translations.get(answer.optString("error", "general_alert_message_something_wrong"));
            }
        } catch (JSONException e) {
            return Translations.get("general_alert_message_something_wrong");
        }
        return null;
    }
}
