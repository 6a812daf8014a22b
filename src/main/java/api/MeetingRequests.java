package api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.ApiClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import localization.Translations;

/** Meeting requests on the backend. Calls run off the main thread; the callback hears on it. */
public class MeetingRequests {
    public interface Callback {
        void onSuccess();

        void onError(String errorMessage);
    }

    /** Asks the invitees (comma-separated attendee ids) to the meeting; times are "yyyy-MM-dd HH:mm:ss". */
    public static void send(Context context, Callback callback, String eventId, String title, String message, String start, String end,
                            String location, String invitees) {
        call(callback, "meeting/send", "eventid", eventId, "title", title, "message", message, "startdate", start, "enddate", end,
                "location", location, "invitees", invitees);
    }

    /** Declines the meeting (a session) for the user, with the comment; cancel asks to call the meeting off for all. */
    public static void decline(Activity activity, Callback callback, String sessionId, boolean cancel, String comment) {
        call(callback, "meeting/decline", "sessionid", sessionId, "cancel", cancel ? "1" : "0", "comment", comment);
    }

    private static void call(final Callback callback, final String method, final String... pairs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                for (int i = 0; i + 1 < pairs.length; i += 2) params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
                String error = Translations.get("general_alert_message_please_check_your_connection");
                try {
                    JSONObject answer = new JSONObject(ApiClient.post(method, params));
                    error = "200".equals(answer.optString("status")) ? null : answer.optString("error", error);
                } catch (Exception e) {
                    // no answer: the connection message stays
                }
                final String result = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) callback.onSuccess();
                        else callback.onError(result);
                    }
                });
            }
        }).start();
    }
}
