package com.melvovio.app.views;

import android.app.Activity;

public class AlertDialogs {
    public static ActionDialog show(Activity activity, boolean cancelable, String title, String message, String button, ActionDialog.ActionDialogListener listener) {
        ActionDialog dialog = new ActionDialog(activity, cancelable, title, message, button, listener);
        dialog.show();
        return dialog;
    }

    /** The colour at the given opacity (percent). */
    public static int withAlpha(int color, int percent) {
        return (color & 0x00FFFFFF) | ((255 * percent / 100) << 24);
    }
}
