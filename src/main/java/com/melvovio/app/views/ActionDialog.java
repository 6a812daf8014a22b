package com.melvovio.app.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A message with one button; the listener decides what the button does.
 */
public class ActionDialog {
    public interface ActionDialogListener {
        void onActionClick(View view, ActionDialog dialog);
    }

    private final AlertDialog dialog;

    public ActionDialog(Activity activity, boolean cancelable, String title, String message, String button, final ActionDialogListener listener) {
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(button, null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onActionClick(v, ActionDialog.this);
                    }
                });
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
