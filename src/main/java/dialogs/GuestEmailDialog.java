/*
 * Builds an alert holding one e-mail field, created once in the constructor and shown by show().
 * OK trims the text and stores it as the guest e-mail only when it matches Patterns.EMAIL_ADDRESS,
 * then runs onConfirmed whether or not it matched. Cancel only closes the dialog.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import localization.Translations;
import session.UserSession;

/**
 * Asks a guest for an e-mail address to take part under; a valid one is kept and the action runs.
 */
public class GuestEmailDialog {
    private final AlertDialog dialog;

    public GuestEmailDialog(final Context context, final Runnable onConfirmed, String message) {
        final EditText email = new EditText(context);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(Translations.get("velrino_placeholder_email"));
        dialog = new AlertDialog.Builder(context).setTitle(Translations.get("velrino_title_guest")).setMessage(message).setView(email)
                .setNegativeButton(Translations.get("general_alert_button_cancel"), null)
                .setPositiveButton(Translations.get("general_alert_button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String address = email.getText().toString().trim();
                        if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) UserSession.setGuestEmail(context, address);
                        onConfirmed.run();
                    }
                }).create();
    }

    public void show() {
        dialog.show();
    }
}
