package com.melvovio.app.utils;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Opens a link: an app link (/launcherId:...) opens its module with the extras, any other the
 * browser.
 */
public class LinkHandler {
    public static void open(FragmentActivity activity, String url, Intent extras) {
        if (url.startsWith("/launcherId:")) {
            Navigator.LinkTarget target = LinkResolver.resolve(activity, url);
            if (target == null) return;
            target.intent.putExtras(extras);
            Navigator.open(activity, target.intent, target.screen, target.title);
        } else {
            IntentUtils.openUrl(activity, url);
        }
    }
}
