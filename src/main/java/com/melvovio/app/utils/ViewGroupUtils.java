/*
 * Small view helpers, most of which hand on to ViewUtils or DisplayUtils: a text's typeface, dp
 * conversion, a toolbar's elevation and an accessibility description.
 */
package com.melvovio.app.utils;

import android.widget.TextView;

import com.melvovio.app.TCActivity;

public class ViewGroupUtils {
    public static void applyTextStyle(TextView textView) {
        ViewUtils.applyTypeface(textView);
    }

    /** Lifts the host's toolbar by the elevation (dp) the screen asks for. */
    public static void setupActivity(TCActivity activity, int elevationDp) {
        // setElevation takes pixels, so the dp value goes through DisplayUtils.dpToPx with the
        // activity first.
        activity.findViewById(com.aventri.hfsresearch8285.R.id.toolbar).setElevation(DisplayUtils.dpToPx(elevationDp, activity));
    }

    public static int dpToPx(int dp) {
        return ViewUtils.dpToPx(dp);
    }

    public static void setDescription(android.view.View view, String description) {
        view.setContentDescription(description);
    }
}
