package com.melvovio.app.views;

import android.app.Activity;

public class AlertDialogs {
    public static ActionDialog show(Activity activity, boolean cancelable, String title, String message, String button, ActionDialog.ActionDialogListener listener) {
        ActionDialog dialog = new ActionDialog(activity, cancelable, title, message, button, listener);
        dialog.show();
        return dialog;
    }
}
