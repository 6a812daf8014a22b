package com.melvovio.app.utils;

import android.app.Activity;

import androidx.core.app.NotificationManagerCompat;

/** The app's notifications: a conversation's notification has the conversation's id. */
public class NotificationUtils {
    public static void cancelConversation(Activity activity, int conversationId) {
        NotificationManagerCompat.from(activity).cancel(conversationId);
    }
}
