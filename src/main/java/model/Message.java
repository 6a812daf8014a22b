package model;

import android.database.Cursor;

import com.melvovio.app.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the event inbox or a notification (a row of conversationmessage). Its payload is a
 * JSON object that may carry a title.
 */
public class Message {
    private final int conversationId, senderId;
    private final String timestamp, body, payload, imageUrl, read;
    private final boolean notification;
    private String title;

    public Message(Cursor cursor) {
        conversationId = cursor.getInt(cursor.getColumnIndexOrThrow("conversationid"));
        senderId = cursor.getInt(cursor.getColumnIndexOrThrow("senderid"));
        timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        body = cursor.getString(cursor.getColumnIndexOrThrow("messagebody"));
        payload = cursor.getString(cursor.getColumnIndexOrThrow("messagepayload"));
        imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageurl"));
        read = cursor.getString(cursor.getColumnIndexOrThrow("read"));
        notification = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isnotification")));
        loadDetails();
    }

    /** Reads the title from the payload. */
    public void loadDetails() {
        try {
            title = StringUtils.isEmpty(payload) ? null : new JSONObject(payload).optString("title", null);
        } catch (JSONException e) {
            title = null;
        }
    }

    public int getConversationId() { return conversationId; }

    public int getSenderId() { return senderId; }

    /** The timestamp as stored, which with the conversation and sender finds the message. */
    public String getTimestampKey() { return timestamp; }

    /** Seconds since 1970. */
    public long getTimestamp() { return Long.parseLong(timestamp); }

    public String getBody() { return body; }

    /** Notifications have a title line. */
    public boolean hasTitle() { return notification; }

    public String getTitle() { return title; }

    public boolean hasImage() { return !StringUtils.isEmpty(imageUrl); }

    public String getImageUrl() { return imageUrl; }

    public boolean isRead() { return "1".equals(read); }
}
