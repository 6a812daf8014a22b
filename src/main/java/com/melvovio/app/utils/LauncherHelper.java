/*
 * Maps module type ids to the fragment class names that show them and starts launcher screens.
 * openLauncher reads the event's row to choose a grid or list launcher and starts BaseLauncher
 * with the event as its filter. openModule turns a launcher row id into an app link, which
 * LinkResolver resolves and Navigator opens. getBadgeText sums unread counts from several tables
 * for the two module types that have badges.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.launcher.BaseLauncher;

import java.util.HashMap;
import java.util.Map;

import app.inbox.MessageQueries;
import database.Database;
import session.UserSession;

/**
 * Opens an event's launcher and its modules (rows of the launchers table).
 */
public class LauncherHelper {
    public static final String GRID_LAUNCHER = "app.launcher.GridLauncherFragment";
    public static final String SUB_LAUNCHER = "app.launcher.LauncherFragment";

    /**
     * Both ids open the same favourites screen; LinkResolver tells the conference bag apart by
     * adding the extra mode=confbag.
     */
    public static final String PERSONAL_PROGRAM = "25", CONFERENCE_BAG = "26";

    /** The screen of each module type. */
    private static final Map<String, String> SCREENS = new HashMap<>();
    static {
        SCREENS.put("1", "app.news.NewsTabsFragment");
        SCREENS.put("19", "contacts.ContactsHomeFragment");
        // The user's favourites: no file names their module types, these two are the app's own.
        SCREENS.put(PERSONAL_PROGRAM, "app.favorites.MyFavoritesFragment");
        SCREENS.put(CONFERENCE_BAG, "app.favorites.MyFavoritesFragment");
        SCREENS.put("44", "app.form2.FormFragment");
        SCREENS.put("54", "app.place.PlaceDetailFragment");
        SCREENS.put("65", "app.inbox.MessageListFragment");
        SCREENS.put("72", "app.floorplan.FloorPlanFragment");
        SCREENS.put("90", "app.myprofile.MyProfileFragment");
        SCREENS.put("92", "app.velrino.VelriNoFragment");
        SCREENS.put("93", "app.checkin.CheckinsFragment");
        SCREENS.put("101", "app.inbox2.ConversationListFragment");
        SCREENS.put("102", "app.askaquestion.TabsFragment");
        SCREENS.put("105", "app.polls.PollsFragment");
        SCREENS.put("106", "app.rating.RatingReviewFragment");
    }

    /** The title of the launcher whose filter the screen shows (extra launchertitle), or "". */
    public static String getTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra("launchertitle");
        return title == null ? "" : title;
    }

    /**
     * Gives null for any type not in SCREENS, and Navigator.open then does nothing because the
     * screen is null.
     */
    public static String getScreen(String moduleTypeId) {
        return SCREENS.get(moduleTypeId);
    }

    /** Opens the event's launcher, a grid, or a list where the event's launcherview says "list". */
    public static void openLauncher(Fragment fragment, String eventId, boolean finishHost) {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        DataRecord event = Database.getFirst("events", "id", eventId);
        // Only the exact value "list" picks the list launcher; any other value, or none, gives the
        // grid.
        boolean list = "list".equals(event.get("launcherview"));
        Intent intent = new Intent(activity, BaseLauncher.class);
        intent.putExtra("title", event.get("name"));
        intent.putExtra("clazz", list ? SUB_LAUNCHER : GRID_LAUNCHER);
        // The type and typeid pair names the column and value the launcher rows are filtered on;
        // LinkResolver sets the same pair to parentid for rows below another row.
        intent.putExtra("type", "eventid");
        intent.putExtra("typeid", eventId);
        intent.putExtra("eventid", eventId);
        activity.startActivity(intent);
        // Finishing after startActivity closes the calling screen, so back does not return to it.
        if (finishHost) activity.finish();
    }

    public static void openLauncher(Activity activity, String launcherId) {
        openModule(activity, launcherId);
    }

    public static void openModule(Activity activity, String launcherId) {
        // LinkResolver splits the link on "/" and reads the id after "launcherId:"; it gives null
        // when no launcher row has that id, and then nothing opens.
        Navigator.LinkTarget target = LinkResolver.resolve(activity, "/launcherId:" + launcherId);
        if (target != null) Navigator.open(activity, target.intent, target.screen, target.title);
    }

    public static boolean isModuleAllowed(DataRecord launcher) {
        // A module is hidden only when "hidden" is exactly "1"; a missing or other value counts as
        // allowed.
        return !"1".equals(launcher.get("hidden"));
    }

    public static boolean isVisible(FieldRecord launcher) {
        // Passing a FieldRecord here compiles only because FieldRecord is a DataRecord.
        return isModuleAllowed(launcher);
    }

    /** The count of unread items of the module type, or null when there is none. */
    public static String getBadgeText(Context context, String moduleTypeId) {
        int count = 0;
        // Only types 65 and 91 are counted; every other type ends with 0 and so gives null.
        if ("65".equals(moduleTypeId) || "91".equals(moduleTypeId)) {
            // Unread push rows count toward both types.
            count += Database.countValue("push", "read", "0");
            String userId = UserSession.getUserId(context);
            if ("65".equals(moduleTypeId)) {
                count += MessageQueries.countUnreadNotifications() + MessageQueries.countUnreadMessages();
                // Stored messages are counted only for a signed-in user. Example: 2 unread push
                // rows, 1 notification, 0 messages and 3 unread message rows give "6".
                if (userId != null) count += Database.countWhere("messages", "deleted = '0' AND userid = ? AND read = '0'", userId);
            }
            // Unsynced leads count only when a user is signed in.
            if ("91".equals(moduleTypeId) && userId != null) count += Database.countValue("leads", "synced", "0");
        }
        // A zero count gives null rather than "0", so no badge is shown.
        return count > 0 ? String.valueOf(count) : null;
    }
}
