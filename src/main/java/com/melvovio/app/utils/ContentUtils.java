package com.melvovio.app.utils;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import database.Database;

public class ContentUtils {
    /** Sets the screen's title; an empty one shows the current event's name. */
    public static void setTitle(Fragment fragment, String title) {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        if (StringUtils.isEmpty(title)) {
            title = Database.getFirst("events", "id", EventSession.getInstance().getEventId()).getOrDefault("name", "");
        }
        activity.setTitle(title);
    }
}
