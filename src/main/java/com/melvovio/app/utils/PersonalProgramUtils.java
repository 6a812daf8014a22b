package com.melvovio.app.utils;

import android.app.Activity;

import org.apache.http.message.BasicNameValuePair;

import java.util.Arrays;

/** The user's personal program on the backend. */
public class PersonalProgramUtils {
    /** Takes the item (type session, exhibitor, ...) out of the user's program on the backend, off the main thread. */
    public static void removeItem(Activity activity, final String eventId, final String type, final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = ApiClient.post("persprog/remove", Arrays.asList(new BasicNameValuePair("eventid", eventId),
                        new BasicNameValuePair("type", type), new BasicNameValuePair("id", id)));
                AppLogger.LogWriter.log("PersonalProgram", "remove " + type + " " + id + ": " + answer);
            }
        }).start();
    }
}
