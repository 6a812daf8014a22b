package app.inbox2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import database.Database;
import localization.Translations;

/**
 * The chat's messaging. It loads the user's conversations of the current event with their
 * participants and messages (conversation/list), sends messages (conversation/send) and tells the
 * backend what the user has read (conversation/read). The screens read only the database and hear
 * of changes through local broadcasts; each conversation's channel is subscribed on the messaging
 * client (TCApplication.getPubNub()).
 */
public class ChatManager {
    static final String LOADING_STARTED = "TC.PUBNUB.loading_channels_started";
    static final String LOADING_COMPLETED = "TC.PUBNUB.loading_channels_completed";
    static final String LOADING_ERROR = "TC.PUBNUB.loading_channels_error";
    static final String MESSAGE_RECEIVED = "TC.PUBNUB.message_received";

    /** The conversation on screen: what arrives in it counts as read. */
    public static String activeConversationId;

    /** Screens unregister through LocalBroadcastManager, so they register through it too. */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    /** Loads the conversations in the background, between a started and a completed (or error) broadcast. */
    public static void startLoadingChannels(Activity activity) {
        final Context context = activity.getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOADING_STARTED));
        new Thread(() -> {
            Intent done = new Intent(LOADING_COMPLETED);
            try {
                JSONObject data = call("conversation/list", new ArrayList<>());
                store(data, true);
                List<String> channels = new ArrayList<>();
                JSONArray conversations = data.getJSONArray("conversation");
                for (int i = 0; i < conversations.length(); i++) channels.add(conversations.getJSONObject(i).getString("pubnubchannelid"));
                if (!channels.isEmpty()) TCApplication.getPubNub().subscribe().channels(channels).execute();
            } catch (IOException | JSONException e) {
                done = new Intent(LOADING_ERROR).putExtra("error", e.getMessage());
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        }).start();
    }

    public static void sendMessage(TCActivity activity, String conversationId, String text) {
        send(activity, conversationId, text, null, null);
    }

    public static void sendImageMessage(TCActivity activity, String conversationId, String imageUrl, String caption) {
        send(activity, conversationId, caption, imageUrl, null);
    }

    /** Sends a link to another module (a launcher's "path") as a message that opens it. */
    public static void sendAttachment(TCActivity activity, String conversationId, String path) {
        send(activity, conversationId, path, null, path);
    }

    /** Tells the backend that the user has read the conversation on screen. */
    public static void onConversationShown(FragmentActivity activity) {
        final String conversationId = activeConversationId;
        if (conversationId == null) return;
        new Thread(() -> {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("id", conversationId));
                call("conversation/read", params);
            } catch (IOException e) {
                // The messages stay unread on the backend until the conversation is shown again.
            }
        }).start();
    }

    /** Stores the message the backend keeps, then tells the screens it is there. */
    private static void send(Activity activity, final String conversationId, String text, String imageUrl, String payload) {
        final Context context = activity.getApplicationContext();
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", conversationId));
        params.add(new BasicNameValuePair("messagebody", text));
        params.add(new BasicNameValuePair("imageurl", imageUrl));
        params.add(new BasicNameValuePair("messagepayload", payload));
        new Thread(() -> {
            try {
                store(call("conversation/send", params), false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MESSAGE_RECEIVED).putExtra("conversationid", conversationId));
            } catch (IOException | JSONException e) {
                final String error = e.getMessage();
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /** The data of a backend call for the current event; its error, translated, as the exception. */
    static JSONObject call(String method, List<NameValuePair> params) throws IOException {
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        String answer = ApiClient.post(method, params);
        try {
            JSONObject json = new JSONObject(answer == null ? "{\"error\": \"general_alert_message_something_wrong\"}" : answer);
            if (json.has("error")) throw new IOException(Translations.get(json.getString("error")));
            return json.getJSONObject("data");
        } catch (JSONException e) {
            throw new IOException(Translations.get("general_alert_message_something_wrong"), e);
        }
    }

    /**
     * Keeps the rows of the answer. A conversation keeps its local mute; with all set, the event's
     * conversations missing from the answer are gone (left). The conversation on screen stays read.
     */
    static void store(JSONObject data, boolean all) throws JSONException {
        String eventId = EventSession.getInstance().getEventId();
        List<String> kept = new ArrayList<>();
        for (Iterator<String> tables = data.keys(); tables.hasNext(); ) {
            String table = tables.next();
            JSONArray rows = data.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = EventAccess.values(row);
                if (table.equals("conversation")) {
                    kept.add(row.getString("id"));
                    values.put("muted", Database.getRecord("conversation", "id", row.getString("id")).getOrDefault("muted", "0"));
                }
                Database.replace(table, values);
            }
        }
        if (all) {
            StringBuilder where = new StringBuilder("eventid = ?");
            for (int i = 0; i < kept.size(); i++) where.append(i == 0 ? " AND id NOT IN (?" : ", ?");
            if (!kept.isEmpty()) where.append(")");
            kept.add(0, eventId);
            Database.delete("conversation", where.toString(), kept.toArray(new String[0]));
        }
        if (activeConversationId != null) {
            ContentValues read = new ContentValues();
            read.put("read", "1");
            Database.update("conversationmessage", read, "conversationid = ?", new String[]{activeConversationId});
            ContentValues none = new ContentValues();
            none.put("unreadcount", "0");
            Database.update("conversation", none, "id = ?", new String[]{activeConversationId});
        }
    }
}
