package com.melvovio.app.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ViewUtils {
    /** Hides the soft keyboard when a screen is left. */
    public static void reset(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static boolean needsInflate(View rootView) {
        return rootView == null;
    }

    /** Tints the drawable resource; drawables loaded from it later share the tint. */
    public static void tintDrawable(Activity activity, int drawableRes, int color) {
        ContextCompat.getDrawable(activity, drawableRes).setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Gives the text the app's typeface, keeping its style. */
    public static void applyTypeface(TextView textView) {
        Typeface current = textView.getTypeface();
        textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, current == null ? Typeface.NORMAL : current.getStyle()));
    }

    /** Applies the app's typeface to every text below the view. */
    public static void applyTypefaces(View view) {
        if (view instanceof TextView) applyTypeface((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) applyTypefaces(((ViewGroup) view).getChildAt(i));
        }
    }
}
