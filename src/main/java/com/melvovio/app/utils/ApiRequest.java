/*
 * Sends one named backend call from a fluent builder: addParam, setProgressDialog and setCallback
 * are chained, then execute. execute shows the dialog, runs ApiClient.post on a new thread and
 * posts the answer to deliver on the main looper. deliver closes the dialog, then either hands a
 * JSON object to the callback or shows an alert whose text is the answer's error key translated.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import localization.Translations;
import com.melvovio.app.views.AlertDialogs;

/**
 * One backend call as the user, built with its parameters: runs off the main thread, shows the
 * progress dialog meanwhile and hands the answer's data to the callback on the main thread. An
 * error answer is shown as an alert.
 */
public class ApiRequest {
    /** What to do with the answer. */
    public abstract static class Callback {
        protected void onSuccess(JSONObject data) throws JSONException {
        }
    }

    private final Context context;
    private final String method;
    /**
     * Parameters keep the order they were added in, and a repeated name is sent as a second pair.
     * The worker thread reads this list, so every addParam should come before execute.
     */
    private final List<NameValuePair> params = new ArrayList<>();
    private ProgressDialog progressDialog;
    private Callback callback;

    public ApiRequest(Context context, String method) {
        this.context = context;
        this.method = method;
    }

    public ApiRequest addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public ApiRequest setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        return this;
    }

    public ApiRequest setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        // The dialog is shown on the calling thread before the work starts, and deliver dismisses
        // it.
        if (progressDialog != null) progressDialog.show();
        // The handler is bound to the main looper rather than the caller's, so deliver always runs
        // on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final String answer = ApiClient.post(method, params, context);
            main.post(() -> deliver(answer));
        }).start();
    }

    private void deliver(String answer) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // This default key is kept when the answer is null or unparseable, or when its "error"
        // value is missing.
        String error = "general_alert_message_something_wrong";
        try {
            // A null answer becomes an empty object. The answer != null test below then sends it
            // to the error alert with the default key.
            JSONObject json = answer == null ? new JSONObject() : new JSONObject(answer);
            if (answer != null && !json.has("error")) {
                // An answer of {"data":{"id":1}} gives {"id":1}. An answer of {"id":1}, or one
                // whose data is not an object, is passed whole.
                if (callback != null) callback.onSuccess(json.optJSONObject("data") == null ? json : json.getJSONObject("data"));
                return;
            }
            error = json.optString("error", error);
        } catch (JSONException e) {
            // This catches a failed parse and also a JSONException thrown by the callback's
            // onSuccess. Both fall through to the alert.
            AppLogger.LogWriter.log("ApiRequest", method + ": " + e);
        }
        // error is a translation key, either the answer's own or the default.
        AlertDialogs.showAlert(context, true, "", Translations.get(error));
    }
}
