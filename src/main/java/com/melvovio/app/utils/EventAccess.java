package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.TCApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import database.Database;
import session.UserSession;

/**
 * Stores the backend's getEvent answer and decides whether the user may enter the event.
 * The answer: {"error": "timestamp"} when the device's clock is off, else {"data": {table: [rows]},
 * "user": the session's registrant, if the backend knows it}.
 */
public class EventAccess {
    public enum AccessState {
        Continue, LoginText, NoAccess, Suspended, ACTIVATION, ACTIVATION_WITH_PASSWORD_RECOVERY, PASSWORD_RECOVERY, TIMESTAMP_INVALID
    }

    private final Context context;

    public EventAccess(Activity activity) {
        context = activity != null ? activity : TCApplication.getInstance();
    }

    public AccessState checkAccess(String json, String eventId) {
        if (json == null) {
            // Offline: an event synced before opens as it was stored.
            return Database.count("events", "id", eventId) > 0 ? AccessState.Continue : AccessState.NoAccess;
        }
        try {
            JSONObject answer = new JSONObject(json);
            // The tables come first: a timestamp error still carries the texts to tell the user.
            store(answer.optJSONObject("data"));
            if ("timestamp".equals(answer.optString("error"))) return AccessState.TIMESTAMP_INVALID;

            DataRecord event = Database.getFirst("events", "id", eventId);
            if (event.get("id") == null) return AccessState.NoAccess;
            if ("suspended".equals(event.get("status"))) return AccessState.Suspended;

            boolean open = "public".equals(event.getOrDefault("permissions", "public"));
            JSONObject user = answer.optJSONObject("user");
            if (user != null) {
                UserSession.saveUser(context, user);
                if ("0".equals(user.optString("activated"))) {
                    return "1".equals(user.optString("haspassword")) ? AccessState.ACTIVATION : AccessState.ACTIVATION_WITH_PASSWORD_RECOVERY;
                }
                if ("1".equals(user.optString("passwordreset"))) return AccessState.PASSWORD_RECOVERY;
            } else if (!open) {
                return UserSession.isLoggedIn(context) ? AccessState.NoAccess : AccessState.LoginText;
            }
            return AccessState.Continue;
        } catch (JSONException e) {
            AppLogger.LogWriter.log("EventAccess", "getEvent: " + e);
            return AccessState.NoAccess;
        }
    }

    /** Each table in the answer replaces what the database holds of it for the event. */
    public static void store(JSONObject data) throws JSONException {
        if (data == null) return;
        for (Iterator<String> tables = data.keys(); tables.hasNext(); ) {
            String table = tables.next();
            JSONArray rows = data.getJSONArray(table);
            Set<String> eventIds = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                String eventId = rows.getJSONObject(i).optString("eventid", null);
                if (eventId != null) eventIds.add(eventId);
            }
            if (Database.columns(table).contains("eventid")) {
                for (String eventId : eventIds) Database.delete(table, "eventid = ?", new String[]{eventId});
            }
            for (int i = 0; i < rows.length(); i++) Database.replace(table, values(rows.getJSONObject(i)));
        }
    }

    /** The row's values as sent, JSON nulls as SQL nulls. */
    public static ContentValues values(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, row.isNull(key) ? null : row.getString(key));
        }
        return values;
    }
}
