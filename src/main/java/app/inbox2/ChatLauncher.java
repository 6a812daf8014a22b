package app.inbox2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.AlertDialogs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import database.Database;

/**
 * Opens the conversation with registrants: the backend hands back the one the user already has
 * with them, or starts it (conversation/create).
 */
public class ChatLauncher {
    /**
     * @param registrantIds the other registrants, comma separated
     * @param from          the screen it opens from (the conversation's extra FROM), or null
     * @param title         the conversation's title, or null for its own
     */
    public static void open(final Activity activity, String registrantIds, final String from, final String title) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("registrantids", registrantIds));
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                org.json.JSONObject data = ChatManager.call("conversation/create", params);
                ChatManager.store(data, false);
                final String id = data.getJSONArray("conversation").getJSONObject(0).getString("id");
                main.post(() -> {
                    DataRecord conversation = Database.getRecord("conversation", "id", id);
                    Intent intent = new Intent().putExtra("id", id);
                    if (from != null) intent.putExtra("FROM", from);
                    Navigator.open(activity, intent, Navigator.CONVERSATION, title != null ? title : StringUtils.getConversationTitle(conversation));
                });
            } catch (IOException | JSONException e) {
                final String error = e.getMessage();
                main.post(() -> AlertDialogs.showAlert(activity, true, "", error));
            }
        }).start();
    }
}
