/*
 * Tests the inbox screens, hosted by the generic activity, against the local database after the
 * launcher's sync. It covers the notification list, the event message list, their detail screens,
 * unread counts, and the older message list that refreshes the launcher's badge. beforeStart()
 * saves a session for user 701 before the splash. awaitSync() then holds each test until the
 * launcher's badge reaches 4, so every test starts from the same synced, partly unread data.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.EventSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.inbox.MessageQueries;
import backend.Backend;
import database.Database;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;
import static start.Start.texts;

/** The inbox: notifications, messages, their detail, and the older message list. */
@Config(qualifiers = "h800dp")
public class InboxTest extends AppTest {

    @Override
    protected void beforeStart() throws Exception {
        // The session is saved before the splash runs, so the launcher syncs as user 701.
        UserSession.saveUser(TCApplication.getInstance(), new JSONObject().put("id", "701").put("email", "ana@example.org").put("passhash", "x"));
    }

    @Before
    public void awaitSync() {
        // After the launcher's sync: 2 unread notifications, 1 unread message, 1 unread older message of the user.
        await(() -> texts(launcher.getWindow().getDecorView(), R.id.number).contains("4"));
    }


    /**
     * iseventinbox false opens the notifications; true opens the event's conversation messages.
     */
    private static Activity screen(String clazz, boolean eventInbox) {
        return screen(new Intent(TCApplication.getInstance(), TCActivity.class).putExtra("clazz", clazz).putExtra("iseventinbox", eventInbox));
    }

    @Test
    public void notificationsListNewestFirstAndATapMarksReadAndOpensTheDetail() throws Exception {
        Activity list = screen("app.inbox.MessageListFragment", false);
        View root = list.getWindow().getDecorView();
        assertEquals(Arrays.asList("Room change", "Welcome", "Registration"), texts(root, R.id.title));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.unreadIndicator).getVisibility());
        // Rows are newest first: the first is unread, the third already read.
        assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.unreadIndicator).getVisibility());

        rows.getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.unreadIndicator).getVisibility());
        // The tap marks the row read locally at once, dropping the unread count from 2 to 1.
        assertEquals(1, MessageQueries.countUnreadNotifications());
        // The backend is told asynchronously, so the test waits for its row to change.
        await(() -> "1".equals(backend.row("conversationmessage", "timestamp", "1765990000").get("read")));

        Intent detail = nextStarted(list);
        assertEquals("app.inbox.MessageDetailFragment", detail.getStringExtra("clazz"));
        Activity shown = open(detail);
        await(() -> texts(shown.getWindow().getDecorView(), R.id.textView).contains("The keynote moves to Hall B."));
        assertTrue(!texts(shown.getWindow().getDecorView(), R.id.timestamp).get(0).isEmpty());
    }

    @Test
    public void leavingTheNotificationsMarksThemReadAndComingBackShowsANewOne() {
        // The controller is kept so the screen can be paused and resumed by hand.
        org.robolectric.android.controller.ActivityController<TCActivity> list = Robolectric.buildActivity(TCActivity.class,
                new Intent(TCApplication.getInstance(), TCActivity.class).putExtra("clazz", "app.inbox.MessageListFragment")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing the list marks every notification read.
        list.pause();
        assertEquals(0, MessageQueries.countUnreadNotifications());

        android.content.ContentValues synced = new android.content.ContentValues();
        // Adds a new notification the way a sync would, with its title inside the JSON payload.
        for (String[] field : new String[][]{{"conversationid", "900"}, {"senderid", "1"}, {"timestamp", "1766000000"}, {"eventid", "1001"},
                {"isnotification", "1"}, {"messagebody", "Lunch is served."}, {"messagepayload", "{\"title\": \"Lunch\"}"}}) synced.put(field[0], field[1]);
        Database.insert("conversationmessage", synced);
        list.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming reloads the list, and the new row shows its payload title at the top.
        assertEquals("Lunch", texts(list.get().getWindow().getDecorView(), R.id.title).get(0));
    }

    @Test
    public void eventInboxShowsMessagesAndAnEmptyListItsEmptyState() {
        Activity inbox = screen("app.inbox.MessageListFragment", true);
        assertEquals(Arrays.asList("Shall we meet at the coffee bar?"), texts(inbox.getWindow().getDecorView(), R.id.text));

        // After switching to event 1003, the notification list is empty and shows its empty-state
        // text.
        EventSession.getInstance().setEvent(inbox, "1003");
        Activity empty = screen("app.inbox.MessageListFragment", false);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_content).getVisibility());
        assertEquals(Arrays.asList("No notifications yet"), texts(empty.getWindow().getDecorView(), R.id.no_content));
    }

    @Test
    public void unreadCountsAndMarkAllRead() {
        assertEquals(2, MessageQueries.countUnreadNotifications());
        assertEquals(1, MessageQueries.countUnreadMessages());
        // Marking all notifications read leaves the messages unread.
        MessageQueries.markAllNotificationsRead();
        assertEquals(0, MessageQueries.countUnreadNotifications());
        assertEquals(true, MessageQueries.hasUnreadMessages());
    }

    @Test
    public void olderMessageListMarksReadAndRefreshesTheLauncherBadge() throws Exception {
        // An untitled message is listed by its text, below the others.
        android.content.ContentValues untitled = new android.content.ContentValues();
        // Clones message 61 column by column, then overwrites the columns that differ.
        for (java.util.Map.Entry<String, String> column : Database.getFirst("messages", "id", "61").values.entrySet()) untitled.put(column.getKey(), column.getValue());
        untitled.put("id", "63");
        // With no title, the row is listed by its description.
        untitled.putNull("title");
        untitled.put("description", "Doors open at nine.");
        untitled.put("timestampcreated", "2026-11-30 09:00:00");
        untitled.put("read", "1");
        Database.insert("messages", untitled);
        Activity host = screen("app.inbox.MessageListFragment", true);
        // The three placeholders stand for user, event and app id in that order. Rows whose userid
        // is NULL match any user, and rows are sorted newest timestampcreated first.
        app.messages.MessageListFragment list = app.messages.MessageListFragment.newInstance(
                "SELECT * FROM messages WHERE deleted = '0' AND (userid = ? OR userid IS NULL) AND eventid = ? AND appid = ? ORDER BY timestampcreated DESC");
        ((TCActivity) host).getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = texts(host.getWindow().getDecorView(), R.id.text);
        // There are three rows, with the untitled one last because it is the oldest by
        // timestampcreated.
        assertEquals(3, names.size());
        assertEquals(Arrays.asList("Ben Okafor", "Your badge is ready"), names.subList(0, 2));
        assertEquals("Meeting with Ben (accepted)", texts(host.getWindow().getDecorView(), R.id.sub2).get(0));
        assertEquals("Doors open at nine.", texts(host.getWindow().getDecorView(), R.id.sub2).get(2));

        ListView rows = host.findViewById(android.R.id.list);
        // Tapping the first row, message 62, marks it read in the database and opens its detail.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("1", Database.getFirst("messages", "id", "62").get("read"));
        Intent detail = nextStarted(host);
        assertEquals("62", detail.getStringExtra("id"));
        // The detail shows the message's two parts separated by a blank line.
        assertEquals("Meeting with Ben\n\nStand 12", texts(open(detail).getWindow().getDecorView(), R.id.textView).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Reading message 62 lowered the launcher's badge from 4 to 3.
        assertTrue(texts(launcher.getWindow().getDecorView(), R.id.number).contains("3"));
    }
}
