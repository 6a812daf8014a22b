package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    /** Opens the web address in the browser. */
    public static void openUrl(android.content.Context activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AppLogger.LogWriter.log("IntentUtils", "no browser for " + url);
        }
    }
}
