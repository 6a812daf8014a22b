/*
 * Wraps an AlertDialog with one button, or two, whose taps go to ActionDialogListener callbacks
 * instead of closing the dialog by themselves. Click handlers go on in onShow, because the buttons
 * only exist once the dialog is shown; a button with no listener just dismisses. setInput adds a
 * text field whose content getValue reads back.
 */
package com.melvovio.app.views;

import android.content.Context;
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
    private android.widget.EditText input;

    /** A listener that names its action onAction. */
    public abstract static class BaseDialogListener implements ActionDialogListener {
        public abstract void onAction(View view, ActionDialog dialog);

        public void onActionClick(View view, ActionDialog dialog) {
            onAction(view, dialog);
        }
    }

    public ActionDialog(Context activity, boolean cancelable, String title, String message, String button, ActionDialogListener listener) {
        this(activity, cancelable, title, message, button, null, listener, null);
    }

    /** With a second button; without its listener, it closes the dialog. */
    public ActionDialog(Context activity, boolean cancelable, String title, String message, String button, String secondButton,
                        final ActionDialogListener listener, final ActionDialogListener secondListener) {
        // The buttons get null listeners so the builder only creates them; the View click handlers
        // set in onShow replace the builder's handling, which would otherwise close the dialog
        // after every tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(button, null);
        if (secondButton != null) builder.setNegativeButton(secondButton, null);
        dialog = builder.create();
        // getButton returns null before the dialog is shown, so the handlers are attached here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listen(DialogInterface.BUTTON_POSITIVE, listener);
                if (secondButton != null) listen(DialogInterface.BUTTON_NEGATIVE, secondListener);
            }
        });
    }

    private void listen(int button, final ActionDialogListener listener) {
        dialog.getButton(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, the dialog stays open until the listener calls dismiss, e.g.
                // after checking getValue.
                if (listener == null) dismiss();
                else listener.onActionClick(v, ActionDialog.this);
            }
        });
    }

    /** Adds a field to type in; what is typed is getValue(). */
    public void setInput(int inputType, String hint, String value) {
        input = new android.widget.EditText(dialog.getContext());
        input.setInputType(inputType);
        input.setHint(hint);
        input.setText(value);
        // Must come before show; the AlertDialog builds its content from this view when it is
        // first shown.
        dialog.setView(input);
    }

    public String getValue() {
        // Null when setInput was never called.
        return input == null ? null : input.getText().toString();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
