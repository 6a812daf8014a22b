/*
 * Sends form-encoded HTTP calls to the backend URL from AppConfig plus a method path. A call
 * returns the UTF-8 body on status 200, and null on any other status or on an I/O failure. The
 * overloads all lead into request(method, params, post). signed appends the session's request
 * parameters for the user, app and event, while fetch sends its params unsigned as a GET. sync,
 * startOfflineSync and uploadImage each run on a new thread and post signed calls; the first two
 * mark database rows synced, and uploadImage reports to its listener on the main thread.
 */
package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP calls to the event backend (AppConfig.getBackendUrl). Answers are the body text, or null
 * when the call fails.
 */
public class ApiClient {
    public static String request(String method, List<NameValuePair> params, boolean post) {
        try {
            String query = encode(params);
            String url = AppConfig.getBackendUrl(TCApplication.getInstance()) + method;
            // A GET puts the query on the URL; a POST sends it as the body instead.
            HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
            // Timeouts in milliseconds: 15 s to connect, 30 s to read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes("UTF-8"));
                }
            }
            // Any final status but 200, 201 included, gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            AppLogger.LogWriter.log("ApiClient", method + ": " + e);
            return null;
        }
    }

    private static String encode(List<NameValuePair> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : params) {
            // A pair with a null value is left out, not sent empty; e.g. (a,1), (b,null), (c,"x
            // y") encode as a=1&c=x+y.
            if (pair.getValue() == null) continue;
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /** A call (httpMethod GET or POST) as the logged-in user. */
    public static String request(String httpMethod, String method, List<? extends NameValuePair> params, android.content.Context context) {
        // Only exactly "POST" posts; any other value, lowercase "post" included, sends a GET.
        return request(method, signed(params), "POST".equals(httpMethod));
    }

    /** A POST call as the logged-in user. */
    public static String request(String method, List<? extends NameValuePair> params, android.content.Context context) {
        return post(method, params, context);
    }

    private static List<NameValuePair> signed(List<? extends NameValuePair> params) {
        // Added to a new list, so the caller's list is left as it was.
        List<NameValuePair> signed = new java.util.ArrayList<NameValuePair>(params);
        signed.addAll(session.UserSession.getRequestParams(TCApplication.getInstance(), AppLogger.appId, EventSession.getInstance().getEventId()));
        return signed;
    }

    /** A GET call. */
    public static String fetch(String method, List<? extends NameValuePair> params) {
        // No session params are added here, unlike post.
        return request(method, new java.util.ArrayList<NameValuePair>(params), false);
    }

    /** A POST call as the logged-in user: the session's login and passhash go along. */
    public static String post(String method, List<? extends NameValuePair> params, android.content.Context context) {
        return request(method, signed(params), true);
    }

    public static String postWithContext(String method, List<? extends NameValuePair> params, android.content.Context context) {
        return post(method, params, context);
    }

    public static String post(String method, List<? extends NameValuePair> params) {
        // Uses the running app as the context.
        return post(method, params, TCApplication.getInstance());
    }

    /**
     * Sends the user's changed favourites (personal rows with synced 0) to the backend off the
     * main thread (personal/sync); each one it takes is marked synced. done, if any, runs after.
     */
    public static void sync(android.app.Activity activity, final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DataRecord row : database.Database.queryWhere("personal", "synced = '0'", new String[0])) {
                    List<NameValuePair> params = new java.util.ArrayList<>();
                    // Each row goes as its own POST carrying these seven columns, read with "" as
                    // the fallback.
                    for (String column : new String[]{"id", "eventid", "type", "tableid", "table_value", "deleted", "extra"}) {
                        params.add(new org.apache.http.message.BasicNameValuePair(column, row.getString(column, "")));
                    }
                    try {
                        // A null answer, bad JSON or any status but "200" leaves the row at synced
                        // 0 for a later run; the failure is logged and the loop moves on to the
                        // next row.
                        if ("200".equals(new org.json.JSONObject(post("personal/sync", params)).optString("status"))) {
                            android.content.ContentValues synced = new android.content.ContentValues();
                            synced.put("synced", "1");
                            database.Database.update("personal", synced, "id = ?", new String[]{row.get("id")});
                        }
                    } catch (Exception e) {
                        AppLogger.LogWriter.log("ApiClient", "personal/sync: " + e);
                    }
                }
                // done runs on the main thread once every row has been tried, whatever the
                // outcomes.
                if (done != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(done);
            }
        }).start();
    }

    /** Online, sends the calls kept while offline (offlinerequests with synced 0: method and JSON params) off the main thread; each one the backend takes is marked synced. */
    public static void startOfflineSync(android.content.Context context) {
        // Offline, no thread starts and no row changes.
        if (!NetworkUtils.isConnected(context)) return;
        new Thread(() -> {
            for (DataRecord row : database.Database.queryWhere("offlinerequests", "synced = '0'", new String[0])) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(row.get("params"));
                    List<NameValuePair> params = new java.util.ArrayList<>();
                    for (java.util.Iterator<String> names = json.keys(); names.hasNext(); ) {
                        String name = names.next();
                        params.add(new org.apache.http.message.BasicNameValuePair(name, json.getString(name)));
                    }
                    // Any non-null body counts as taken, whatever status it holds. A null answer
                    // ends the whole run at this row, leaving it and all later rows at synced 0.
                    if (post(row.get("method"), params, context) == null) return;
                    android.content.ContentValues synced = new android.content.ContentValues();
                    synced.put("synced", "1");
                    database.Database.update("offlinerequests", synced, "id = ?", new String[]{row.get("id")});
                } catch (org.json.JSONException e) {
                    AppLogger.LogWriter.log("ApiClient", "offline " + row.get("method") + ": " + e);
                }
            }
        }).start();
    }

    /** Uploads the picture at the path (upload/image); the listener gets its public URL. */
    public static void uploadImage(android.content.Context context, final String path, final upload.UploadListener listener) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        // Called on the calling thread, before the upload thread starts.
        listener.onStart();
        new Thread(() -> {
            String url = null;
            try {
                // The whole file is read into memory and sent as the image field, Base64 without
                // line breaks.
                String image = android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()), android.util.Base64.NO_WRAP);
                String answer = post("upload/image", java.util.Collections.singletonList(new org.apache.http.message.BasicNameValuePair("image", image)));
                // A null answer leaves url null, and so does a body without data.url, through the
                // JSONException it throws.
                if (answer != null) url = new org.json.JSONObject(answer).getJSONObject("data").getString("url");
            } catch (IOException | org.json.JSONException e) {
                AppLogger.LogWriter.log("ApiClient", "upload/image: " + e);
            }
            final String uploaded = url;
            // Back on the main thread, the listener gets either the URL or the translated general
            // error text.
            main.post(() -> {
                if (uploaded != null) listener.onSuccess(uploaded);
                else listener.onError(localization.Translations.get("general_alert_message_something_wrong"));
            });
        }).start();
    }
}
