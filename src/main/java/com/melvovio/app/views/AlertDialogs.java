/*
 * Shortcuts for showing dialogs: most build an ActionDialog and show it at once, returning it so
 * the caller can dismiss it or read its input. Others use a plain AlertDialog.Builder for alerts
 * and choice lists, or the platform TimePickerDialog. Two drawing helpers make a GradientDrawable
 * button background and set a colour's opacity. The show overloads chain into one another, and the
 * OK-only form passes a null listener so its button just closes.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.ChoiceItem;

import java.util.List;

public class AlertDialogs {
    /**
     * Built and shown at once; a null listener makes the single button just close it.
     */
    public static ActionDialog show(Context activity, boolean cancelable, String title, String message, String button, ActionDialog.ActionDialogListener listener) {
        ActionDialog dialog = new ActionDialog(activity, cancelable, title, message, button, listener);
        dialog.show();
        return dialog;
    }

    /** A button's background: a GradientDrawable shape (1 is an oval) in the colour, with the stroke and corner radius. */
    public static android.graphics.drawable.GradientDrawable buttonDrawable(int shape, int color, int strokeWidth, int cornerRadius, int strokeColor) {
        // Shape is a GradientDrawable constant: 0 rectangle, 1 oval, 2 line, 3 ring; the corner
        // radius, in pixels, only rounds a rectangle.
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /** The colour at the given opacity (percent). */
    public static int withAlpha(int color, int percent) {
        // Keeps the RGB bits and sets the alpha byte to percent of 255, rounded down: 50 gives
        // 255*50/100 = 127, so 0xFF336699 becomes 0x7F336699. Only 0 to 100 maps this way; 101
        // gives 257, whose ninth bit is shifted out, leaving alpha 0x01.
        return (color & 0x00FFFFFF) | ((255 * percent / 100) << 24);
    }

    public static ActionDialog show(Activity activity, boolean cancelable, String title, String message, String yes, String no,
                                    ActionDialog.ActionDialogListener listener, ActionDialog.ActionDialogListener noListener) {
        // A null noListener makes the second button close the dialog; a null no adds no second
        // button.
        ActionDialog dialog = new ActionDialog(activity, cancelable, title, message, yes, no, listener, noListener);
        dialog.show();
        return dialog;
    }

    public static ActionDialog showConfirmDialog(Activity activity, boolean cancelable, String title, String message, String yes, String no,
                                                 ActionDialog.ActionDialogListener listener, ActionDialog.ActionDialogListener noListener) {
        return show(activity, cancelable, title, message, yes, no, listener, noListener);
    }

    public interface ItemSelectedListener {
        void onItemSelected(int index, String value);
    }

    /** A list of choices; a tap hands the choice's index and label on. */
    public static void showChoiceDialog(Context context, String title, final List<ChoiceItem> choices, final ItemSelectedListener listener) {
        // The labels stand in the same order as the choices, so the tapped position indexes both.
        final String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = choices.get(i).label;
        new AlertDialog.Builder(context).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemSelected(which, labels[which]);
            }
        }).show();
    }

    /** A list of options; a tap hands the option's id and title on. */
    public static void showList(Context context, final List<com.melvovio.app.utils.MenuOption> options, final ItemSelectedListener listener) {
        List<ChoiceItem> choices = new java.util.ArrayList<>();
        // Every item gets 0 as its first argument; a tap is matched back to its option by position
        // alone.
        for (com.melvovio.app.utils.MenuOption option : options) choices.add(new ChoiceItem(0, option.title));
        showChoiceDialog(context, null, choices, new ItemSelectedListener() {
            @Override
            public void onItemSelected(int index, String title) {
                // The option's id goes out in place of the position, e.g. a tap on the third row
                // gives options.get(2).id.
                listener.onItemSelected(options.get(index).id, title);
            }
        });
    }

    /** A field to type in, with OK and cancel; the dialog's getValue() is what was typed. */
    public static ActionDialog showInput(Context context, boolean cancelable, String title, String message, String value, int inputType, String hint,
                                         String ok, String cancel, ActionDialog.ActionDialogListener listener, ActionDialog.ActionDialogListener cancelListener) {
        // The cast needs context to be an Activity.
        ActionDialog dialog = new ActionDialog((Activity) context, cancelable, title, message, ok, cancel, listener, cancelListener);
        // Added before show so the field is part of the dialog when it first appears.
        dialog.setInput(inputType, hint, value);
        dialog.show();
        return dialog;
    }

    /** Asks for a time of day, starting at the hour and minute. */
    /** A time picker that starts at the current time. */
    public static void showTimePicker(Context context, android.app.TimePickerDialog.OnTimeSetListener listener) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Starts at the device's local hour (0 to 23) and minute.
        showTimePicker(context, listener, now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE));
    }

    public static void showTimePicker(Context context, android.app.TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
        // 24-hour or AM/PM display follows the device setting.
        new android.app.TimePickerDialog(context, listener, hour, minute, android.text.format.DateFormat.is24HourFormat(context)).show();
    }

    /** A message with an OK button that closes it. */
    public static ActionDialog show(Activity activity, boolean cancelable, String title, String message) {
        // The six-argument show gets a null listener, so OK only closes the dialog.
        return show(activity, cancelable, title, message, localization.Translations.get("general_alert_button_ok"), null);
    }

    public static ActionDialog showActionDialog(Context activity, boolean cancelable, String title, String message, String button,
                                                ActionDialog.ActionDialogListener listener) {
        return show(activity, cancelable, title, message, button, listener);
    }

    /** A message with an OK button. */
    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        // Not an ActionDialog: the builder's own handling closes the dialog on OK, and nothing is
        // returned to close it by hand.
        new AlertDialog.Builder(context).setCancelable(cancelable).setTitle(title).setMessage(message)
                .setPositiveButton(localization.Translations.get("general_alert_button_ok"), null).show();
    }
}
