package com.melvovio.app.utils;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

import database.Database;

/** Stores rows the backend sent (JSON objects) in a table, with the values the caller adds. */
public class DbSyncUtil {
    /** Each row with the table's extra values (extras by table name), replacing the row with its key. */
    public static void syncTable(String table, JSONArray rows, Map<String, ContentValues> extras) throws JSONException {
        ContentValues extra = extras.get(table);
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = EventAccess.values(rows.getJSONObject(i));
            if (extra != null) values.putAll(extra);
            Database.replace(table, values);
        }
    }

    public static void syncSimple(String table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) Database.replace(table, EventAccess.values(rows.getJSONObject(i)));
    }

    /** Each row with the extra values, replacing the row that has the same values in the key columns. */
    public static void syncTableWithKeys(String table, JSONArray rows, ContentValues extra, String... keys) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = EventAccess.values(rows.getJSONObject(i));
            values.putAll(extra);
            StringBuilder where = new StringBuilder();
            String[] args = new String[keys.length];
            for (int k = 0; k < keys.length; k++) {
                where.append(k == 0 ? "" : " AND ").append(keys[k]).append(" = ?");
                args[k] = values.getAsString(keys[k]);
            }
            Database.delete(table, where.toString(), args);
            Database.replace(table, values);
        }
    }
}
