package com.melvovio.app.utils;

import android.content.ContentValues;
import android.util.Pair;

import com.melvovio.app.TCApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

import database.Database;
import session.UserSession;

/** Stores what the backend sent about the user (profile, travel) and other rows in the app. */
public class ServerDataStore {
    /** Each object becomes a row; a matching (column, key) takes the column's value from that key. */
    public static void importData(String table, JSONArray rows, List<Pair<String, String>> matchings) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = values(rows.getJSONObject(i));
            for (Pair<String, String> matching : matchings) values.put(matching.first, rows.getJSONObject(i).optString(matching.second));
            values.put("eventid", EventSession.getInstance().getEventId());
            Database.replace(table, values);
        }
    }

    /** The user's profile as profile/get sent it. */
    public static void store(JSONObject profile) throws JSONException {
        UserSession.updateUser(TCApplication.getInstance(), profile);
    }

    /** The user's rows of the table, replaced by the ones sent. */
    public static void save(String table, JSONArray rows) throws JSONException {
        Database.delete(table, "registrantid = ?", new String[]{UserSession.getUserId(TCApplication.getInstance())});
        for (int i = 0; i < rows.length(); i++) Database.replace(table, values(rows.getJSONObject(i)));
    }

    /** One row of the table, as sent. */
    public static void save(String table, JSONObject row) {
        Database.replace(table, values(row));
    }

    private static ContentValues values(JSONObject row) {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, row.optString(key));
        }
        return values;
    }
}
