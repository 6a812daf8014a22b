package com.melvovio.app.utils;

import android.content.ContentValues;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

import database.Database;

/** Stores rows that came from the backend in the app's tables. */
public class TravelDataStore {
    /** Each object becomes a row; a matching (column, key) takes the column's value from that key. */
    public static void importData(String table, JSONArray rows, List<Pair<String, String>> matchings) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, row.optString(key));
            }
            for (Pair<String, String> matching : matchings) values.put(matching.first, row.optString(matching.second));
            values.put("eventid", EventSession.getInstance().getEventId());
            Database.replace(table, values);
        }
    }
}
