/*
 * Reuses Login's whole flow and overrides only its hooks: which fields show, the backend method,
 * when the form is complete, and the extra code field. Login.onCreate reads the extras that
 * newIntent sets and calls setupViews; submit then checks complete and sends params to method.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

import localization.Translations;

/**
 * Activates the account with the code the user received; with passwordRecovery the user also
 * sets a password. Success goes on as a login.
 */
public class ActivateAccountActivity extends Login {
    public static Intent newIntent(Activity activity, String eventId, boolean homeButton, boolean passwordRecovery, boolean loginFromModule) {
        Intent intent = new Intent(activity, ActivateAccountActivity.class);
        intent.putExtra("eventid", eventId);
        intent.putExtra("homebutton", homeButton);
        intent.putExtra("passwordRecovery", passwordRecovery);
        intent.putExtra("loginFromModule", loginFromModule);
        return intent;
    }

    private boolean setsPassword() {
        // The same extra also sets Login's own recovery flag, but method is overridden here, so
        // the call stays "activate".
        return getIntent().getBooleanExtra("passwordRecovery", false);
    }

    @Override
    protected void setupViews() {
        setTitle(Translations.get("activation_title_page"));
        code.setVisibility(View.VISIBLE);
        code.setHint(Translations.get("activation_label_code"));
        password.setVisibility(setsPassword() ? View.VISIBLE : View.GONE);
        button.setText(Translations.get("activation_action_activate"));
    }

    @Override
    protected String method() {
        return "activate";
    }

    @Override
    protected boolean complete() {
        // Example: with email and code filled and password empty, the form is complete only when
        // no password is being set.
        return !StringUtils.isEmpty(email.getText().toString()) && !StringUtils.isEmpty(code.getText().toString())
                && (!setsPassword() || !StringUtils.isEmpty(password.getText().toString()));
    }

    @Override
    protected List<NameValuePair> params() {
        List<NameValuePair> params = super.params();
        // The trimmed code follows Login's fields: appid, eventid, email and password.
        params.add(new BasicNameValuePair("code", code.getText().toString().trim()));
        return params;
    }
}
