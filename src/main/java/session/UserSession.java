package session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.launcher.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import com.melvovio.app.utils.DataRecord;

import database.Database;

/**
 * The logged-in user: the registrant record the backend returned at login, kept in the
 * preferences. Its login and passhash go with every event request.
 */
public class UserSession {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static void saveUser(Context context, JSONObject user) {
        prefs(context).edit().putString("user", user.toString()).apply();
    }

    public static void clearUser(Context context) {
        prefs(context).edit().remove("user").apply();
    }

    private static JSONObject user(Context context) {
        try {
            String json = prefs(context).getString("user", null);
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The logged-in user's attendee id (the attendees row of the registrant), or null. */
    public static String getAttendeeId(Context context) {
        return database.Database.getFirst("attendees", "registrantid", getUserId(context)).get("id");
    }

    public static boolean isLoggedIn(Context context) {
        return user(context) != null;
    }

    public static String getUserId(Context context) {
        JSONObject user = user(context);
        return user == null ? null : user.optString("id", null);
    }

    public static List<NameValuePair> getRequestParams(Context context, String appId, String eventId) {
        List<NameValuePair> params = new ArrayList<>();
        JSONObject user = user(context);
        if (user != null) {
            params.add(new BasicNameValuePair("login", user.optString("email")));
            params.add(new BasicNameValuePair("passhash", user.optString("passhash")));
        }
        return params;
    }

    /** A module whose launcher row asks for login needs it until the user has logged in. */
    public static boolean requiresLogin(Activity activity, String launcherId) {
        return "1".equals(Database.getFirst("launchers", "id", launcherId).get("loginrequired")) && !isLoggedIn(activity);
    }

    public static void showLogin(Activity activity, Fragment fragment, String launcherId, String title) {
        Intent login = Login.createIntent(activity);
        login.putExtra("homebutton", true);
        login.putExtra("loginFromModule", true);
        login.putExtra("restart", false);
        login.putExtra("launcherid", launcherId);
        login.putExtra("title", title);
        fragment.startActivityForResult(login, 0);
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(com.melvovio.app.TCApplication.getInstance());
    }

    /** The user's record; empty when nobody is logged in. */
    public static DataRecord getUser(Context context) {
        DataRecord record = new DataRecord();
        JSONObject user = user(context);
        if (user != null) {
            for (java.util.Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!user.isNull(key) && user.optString(key).length() > 0) record.values.put(key, user.optString(key));
            }
        }
        return record;
    }

    public static DataRecord currentUser(Context context) {
        return getUser(context);
    }

    /** Takes the fields into the user's record (a profile the backend sent). */
    public static void updateUser(Context context, JSONObject fields) throws JSONException {
        JSONObject user = user(context);
        if (user == null) return;
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, fields.get(key));
        }
        saveUser(context, user);
    }

    /**
     * How the current event lets users in (events.accessmode): "public", "loginenabled" (login
     * possible) or "private" (login needed).
     */
    public static String getAccessMode(Context context) {
        return Database.getFirst("events", "id", com.melvovio.app.utils.EventSession.getInstance().getEventId()).getOrDefault("accessmode", "public");
    }

    public static String getLoginType(Context context) {
        return getAccessMode(context);
    }

    public static String getAccessLevel(Context context) {
        return getAccessMode(context);
    }

    /** The e-mail of the user, or the one a guest gave. */
    public static String getEmail(Context context) {
        JSONObject user = user(context);
        return user != null ? user.optString("email") : prefs(context).getString("guestemail", "");
    }

    /** What identifies the user to the backend: the login's hash, or the e-mail a guest gave. */
    public static String getToken(Context context) {
        JSONObject user = user(context);
        return user != null ? user.optString("passhash") : prefs(context).getString("guestemail", "");
    }

    public static void setGuestEmail(Context context, String email) {
        prefs(context).edit().putString("guestemail", email).apply();
    }

    public static DataRecord getCurrentUser(Context context) {
        return getUser(context);
    }

    /**
     * The user's row of the registrant table, where networking keeps isdiscoverable; until the
     * event's registrants are downloaded, the user's record with the login's discoverable flag.
     */
    public static DataRecord getRegistrant(Context context) {
        DataRecord registrant = database.Database.getFirst("registrant", "id", getUserId(context));
        if (registrant.has("isdiscoverable")) return registrant;
        DataRecord user = getUser(context);
        user.values.put("isdiscoverable", user.get("discoverable", "0"));
        return user;
    }

    /** The user's id in the system the registrant comes from (video calls), or "". */
    public static String getExternalId(Context context) {
        return getUser(context).getOrDefault("external_id", "");
    }

    /** The chat needs a logged-in user. */
    public static boolean isPubNubEnabled() {
        return isLoggedIn();
    }

    /** Whether the user may start chats: logged in, and the event's chat not switched off. */
    public static boolean isChatEnabled(Context context) {
        return isLoggedIn(context) && !"0".equals(Database.getFirst("messagingsettings", "eventid",
                com.melvovio.app.utils.EventSession.getInstance().getEventId()).get("enablechat"));
    }

    public static String getRegistrantId(Context context) {
        return getUserId(context);
    }

    public static String getLogin(Context context) {
        JSONObject user = user(context);
        return user == null ? null : user.optString("email");
    }

    /** The user's passhash signed with the time: sha-256 of passhash + timestamp (hash version 2). */
    public static String getHash(Context context, String timestamp) {
        JSONObject user = user(context);
        if (user == null) return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest((user.optString("passhash") + timestamp).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
