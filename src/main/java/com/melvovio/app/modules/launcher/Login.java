/*
 * Drives a login or password-recovery form. onCreate reads the extras, binds the views and calls
 * setupViews, and a button press runs submit. submit checks complete, builds params and sends them
 * to the backend method on an AsyncTask. onAnswer then saves the user and finishes, or shows a
 * translated message. setupViews, method, complete and params are hooks a subclass overrides, and
 * the protected fields let it reach the views.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import localization.Translations;
import session.UserSession;

/**
 * Login to the event with e-mail and password, or (extra passwordRecovery) a request for a new
 * password. A login returns RESULT_OK with login, passhash and eventId; unless extra restart is
 * false it also starts the event's splash again.
 */
public class Login extends AppCompatActivity {
    /**
     * Taken from extra eventid, else the session's current event.
     */
    protected String eventId;
    protected EditText email, password, code;
    protected Button button;
    private TextView message;
    /**
     * Set from extra passwordRecovery; it picks the title, hides the password and switches the
     * method to recoverPassword.
     */
    private boolean recovery;

    public static Intent newIntent(Context context) {
        return new Intent(context, Login.class);
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        eventId = intent.getStringExtra("eventid");
        if (eventId == null) eventId = EventSession.getInstance().getEventId();
        // When the caller asks, the event's stored data and the saved user are removed before the
        // form shows.
        if (intent.getBooleanExtra("deleteAllEventData", false)) {
            Database.deleteEventData(eventId);
            UserSession.clearUser(this);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(intent.getBooleanExtra("homebutton", false));
        recovery = intent.getBooleanExtra("passwordRecovery", false);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        code = findViewById(R.id.code);
        button = findViewById(R.id.button);
        message = findViewById(R.id.message);
        email.setHint(Translations.get("login_label_email"));
        password.setHint(Translations.get("login_label_password"));
        // Called after the fields are bound, because overrides use them.
        setupViews();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    protected void setupViews() {
        setTitle(Translations.get(recovery ? "login_title_password_recovery" : "login_title_page"));
        password.setVisibility(recovery ? View.GONE : View.VISIBLE);
        button.setText(Translations.get(recovery ? "login_action_send" : "login_action_login"));
    }

    protected String method() {
        return recovery ? "recoverPassword" : "login";
    }

    protected boolean complete() {
        // Recovery needs only the e-mail; a login needs both e-mail and password.
        return !StringUtils.isEmpty(email.getText().toString()) && (recovery || !StringUtils.isEmpty(password.getText().toString()));
    }

    protected List<NameValuePair> params() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", AppLogger.appId));
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("email", email.getText().toString().trim()));
        // The password is sent as typed, untrimmed, and empty in recovery.
        params.add(new BasicNameValuePair("password", password.getText().toString()));
        return params;
    }

    private void submit() {
        // An incomplete form sends nothing and shows the empty-fields text instead.
        if (!complete()) {
            showMessage("login_error_empty_fields");
            return;
        }
        final String method = method();
        final List<NameValuePair> params = params();
        // Disabled while the request runs so that a second press can't send it again;
        // onPostExecute enables it.
        button.setEnabled(false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                // Runs off the UI thread; onPostExecute then runs on it.
                return ApiClient.request(method, params, true);
            }

            @Override
            protected void onPostExecute(String answer) {
                button.setEnabled(true);
                onAnswer(answer);
            }
        }.execute();
    }

    /** The backend answers {"user": {...}} or {"status": "ok"}, else {"error": a text key}. */
    private void onAnswer(String answer) {
        try {
            // A null answer becomes an empty object and so falls through to the connection error.
            JSONObject json = new JSONObject(answer == null ? "{}" : answer);
            // A user takes precedence over status; {"error":"k"} shows the translation of k, and
            // text that isn't JSON shows login_error_connection.
            if (json.has("user")) {
                loggedIn(json.getJSONObject("user"));
            } else if ("ok".equals(json.optString("status"))) {
                showMessage("login_label_recovery_sent");
            } else {
                showMessage(json.optString("error", "login_error_connection"));
            }
        } catch (JSONException e) {
            showMessage("login_error_connection");
        }
    }

    private void loggedIn(JSONObject user) {
        // The user is saved before the splash starts.
        UserSession.saveUser(this, user);
        Intent data = new Intent();
        data.putExtra("login", user.optString("email"));
        data.putExtra("passhash", user.optString("passhash"));
        data.putExtra("eventId", eventId);
        if (getIntent().getBooleanExtra("restart", true)) {
            // Starts the event's splash again for the logged-in user, unless extra restart is
            // false.
            startActivity(new Intent(this, LoopdSplashActivity.class).putExtra("eventid", eventId));
        }
        // Set before finish so that the caller receives it.
        setResult(RESULT_OK, data);
        finish();
    }

    private void showMessage(String key) {
        message.setText(Translations.get(key));
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
