/*
 * Robolectric tests of the check-in feature against the fake backend and the local database. The
 * dashboard helper opens the Check-in tile and waits until the sync shows a total of two, and
 * backendCheckins filters the backend's check-in rows by attendee so tests can count what was
 * sent. The scanner tests feed codes into the scanner view, wait through status and scanAndAwait
 * for the page's status line to show a translated label, and then move the clock on. Other tests
 * cover the count task, online and offline search, an attendee's history with swipe-delete, and
 * the session picker.
 */
package app.checkin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.Navigator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.AppTest;
import checkin.CheckinCountTask;
import database.Database;
import listeners.CheckinCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** Check-in: the dashboard, its sync and counts, check out all, and the scan gate. */
public class CheckinTest extends AppTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each test that uses this starts from the same synced state, a total of 2, which the first
     * test splits into one checked in and one checked out.
     */
    private Activity dashboard() throws Exception {
        Activity dashboard = tile("Check-in");
        // The sync brings the backend's check-ins: Ben is in, Cara has left.
        await(() -> "2".equals(text(dashboard, R.id.checkins_total)));
        return dashboard;
    }

    /**
     * Returns the backend's own row maps in backend order, so index 2 is an attendee's third
     * record. The tests expect 702 and 703 to start with two records each.
     */
    private List<Map<String, String>> backendCheckins(String attendeeId) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : backend.data().get("checkins")) if (attendeeId.equals(row.get("attendeeid"))) rows.add(row);
        return rows;
    }

    @Test
    public void theDashboardCountsTheSyncedCheckinsAndChecksOutAll() throws Exception {
        Activity dashboard = dashboard();
        assertEquals("1", text(dashboard, R.id.checkins_in));
        assertEquals("1", text(dashboard, R.id.checkins_out));
        // The titles are compared as an exact ordered list, not just by membership.
        await(() -> texts(dashboard.getWindow().getDecorView(), R.id.title).equals(Arrays.asList("Cara Lindqvist", "Ben Okafor")));

        // Menu item 43 opens the check-out-all confirmation, and its positive button confirms it.
        shadowOf(dashboard).clickMenuItem(43);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen's own poll may send the check-out before the refresh does.
        await(() -> Database.count("checkins", "synced = '0'", new String[0]) == 1 || backendCheckins("702").size() == 3);
        // Menu item 44 starts the refresh. Either way, the check-out must end up as 702's third
        // backend record with action "checkout", with no unsynced local rows left and the counters
        // at 0 in and 2 out.
        shadowOf(dashboard).clickMenuItem(44);
        await(() -> backendCheckins("702").size() == 3);
        assertEquals("checkout", backendCheckins("702").get(2).get("action"));
        await(() -> Database.count("checkins", "synced = '0'", new String[0]) == 0);
        await(() -> "0".equals(text(dashboard, R.id.checkins_in)) && "2".equals(text(dashboard, R.id.checkins_out)));
    }

    @Test
    public void aCounterListsItsAttendeesAndTheScannerWaitsForTheCamera() throws Exception {
        Activity dashboard = dashboard();
        // Taps within a second of the last are ignored: the clock moves on first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        dashboard.findViewById(R.id.checkins_in_ll).performClick();
        // The activity is started from the intent the dashboard sent. The in-counter lists only
        // attendee 702.
        Activity in = screen(nextStarted(dashboard));
        assertEquals(Arrays.asList("Ben Okafor"), texts(in.getWindow().getDecorView(), R.id.title));

        // Without camera permission, the first tap only requests it, with code 185. After the
        // permission is granted, the second tap starts the scan screen with event 1001 as parent.
        dashboard.findViewById(R.id.scan).performClick();
        assertEquals(185, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dashboard).getNextStartedActivity().getAction());
        shadowOf((Application) TCApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        dashboard.findViewById(R.id.scan).performClick();
        Intent scan = nextStarted(dashboard);
        assertEquals(Navigator.REQUEST_SCAN, scan.getStringExtra("clazz"));
        assertEquals("event", scan.getStringExtra("parenttype"));
        assertEquals("1001", scan.getStringExtra("parentid"));
    }

    @Test
    public void theCountTaskStoresTheBackendsCounts() throws Exception {
        // The one-element array lets the anonymous callback hand back a result for the await. Null
        // means not finished, "ok" means success, and any other value is the error message.
        final String[] result = new String[1];
        new CheckinCountTask(launcher, new CheckinCallback() {
            public void onStart() {
            }

            public void onSuccess() {
                result[0] = "ok";
            }

            public void onError(String message) {
                result[0] = message;
            }
        }).execute();
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        // The task stores one counts row per parent id. For 1001, the total of 2 splits into 1 in
        // and 1 out, matching the dashboard.
        Map<String, String> counts = Database.getFirst("checkincount", "parentid", "1001").values;
        assertEquals(Arrays.asList("2", "1", "1"), Arrays.asList(counts.get("total"), counts.get("checkedin"), counts.get("checkedout")));
    }

    /**
     * Searches depth-first for the first EditText under a view and returns null when there is
     * none. It finds the dialog's input, which the test reaches without an id.
     */
    private static android.widget.EditText editText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the status text from the pager page at the given tab. Tab 0 is used as the check-in
     * page and tab 1 as the check-out page.
     */
    private static String status(Activity scan, int tab) {
        androidx.viewpager.widget.ViewPager pager = scan.findViewById(R.id.pager);
        CheckinEntryFragment page = (CheckinEntryFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return ((TextView) page.getView().findViewById(R.id.sub)).getText().toString();
    }

    /**
     * feed must report that a scanner took the code. The helper then waits for the translated
     * label and moves the clock on three seconds so the next code fed is taken.
     */
    private static void scanAndAwait(Activity scan, int tab, String code, String statusKey) {
        assertTrue(com.melvovio.app.views.zxing.ZXingScannerView.feed(code));
        String expected = localization.Translations.get(statusKey);
        await(() -> expected.equals(status(scan, tab)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    @Test
    public void aScannedCodeChecksItsRegistrantInOnceAndAnUnknownCodeIsRefused() throws Exception {
        Activity scan = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "event", "parentid", "1001");
        // The first scan of this code checks 701 in: one backend record, the name shown and a
        // total of 1. The same code again shows "already checked in" and sends nothing new.
        scanAndAwait(scan, 0, "A701-1001", "checkin_label_checked_in");
        assertEquals(1, backendCheckins("701").size());
        assertEquals("Ana Silva", ((TextView) scan.findViewById(R.id.text)).getText().toString());
        await(() -> "1".equals(text(scan, R.id.checkins_total)));
        scanAndAwait(scan, 0, "A701-1001", "checkin_label_already_checked_in");
        assertEquals(1, backendCheckins("701").size());

        // The manual input takes a typed code the same way.
        scan.findViewById(R.id.scan_manual_input).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // "NOBODY" matches no registrant, so the check-in page shows the invalid-code label.
        editText(input.getWindow().getDecorView()).setText("NOBODY");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String invalid = localization.Translations.get("checkin_label_invalid_code");
        await(() -> invalid.equals(status(scan, 0)));

        // Paused right after a scan, the screen does not open the camera again.
        assertTrue(com.melvovio.app.views.zxing.ZXingScannerView.feed("NOBODY"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pause comes while the wait after the last scan is still pending. Once three seconds
        // pass, feed returns false, so no scanner is taking codes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        org.junit.Assert.assertFalse(com.melvovio.app.views.zxing.ZXingScannerView.feed("NOBODY"));
    }

    @Test
    public void theCheckOutTabChecksOutAndARestrictedSessionRefusesOthers() throws Exception {
        Activity scan = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "event", "parentid", "1001");
        ((androidx.viewpager.widget.ViewPager) scan.findViewById(R.id.pager)).setCurrentItem(1);
        scanAndAwait(scan, 1, "B702-1001", "checkin_label_checked_out");
        // 702 already had two records, so index 2 is the check-out just sent; a second scan only
        // reports "already checked out".
        assertEquals("checkout", backendCheckins("702").get(2).get("action"));
        scanAndAwait(scan, 1, "B702-1001", "checkin_label_already_checked_out");

        // A scanner parented by session 402 refuses 702's code with access denied but checks 701
        // in on tab 0.
        Activity session = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "session", "parentid", "402");
        scanAndAwait(session, 0, "B702-1001", "checkin_label_access_denied");
        scanAndAwait(session, 0, "A701-1001", "checkin_label_checked_in");
    }

    @Test
    public void withCheckOutDisabledTheScannerOnlyChecksIn() throws Exception {
        // The local setting is changed before the screen opens. The pager then holds a single
        // page, and the out counter and tabs are hidden.
        android.content.ContentValues disabled = new android.content.ContentValues();
        disabled.put("disablecheckout", "1");
        Database.update("checkinsettings", disabled, "eventid = ?", new String[]{"1001"});
        Activity scan = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "event", "parentid", "1001");
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) scan.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, scan.findViewById(R.id.checkins_out_ll).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.tabscontainer).getVisibility());
    }

    private static List<String> names(Activity search) {
        return texts(search.getWindow().getDecorView(), R.id.tv_registrant_name);
    }

    /**
     * Reaches the search fragment in contentbox1 so the test can set its query directly.
     */
    private static CheckInSearchFragment search(Activity activity) {
        return (CheckInSearchFragment) ((com.melvovio.app.TCActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    @Test
    public void theSearchFindsRegistrantsOnTheBackendAndChecksOneIn() throws Exception {
        Activity search = screen(Navigator.REQUEST_SEARCH, "eventid", "1001", "parenttype", "event", "parentid", "1001", "checkInType", "fastscan");
        // Passing true submits the query. The results arrive asynchronously from the backend,
        // hence the await.
        search(search).searchView.setQuery("ana", true);
        await(() -> names(search).equals(Arrays.asList("Ana Silva")));
        androidx.recyclerview.widget.RecyclerView rows = search.findViewById(R.id.recycle_view_search_registrant);
        // The first tap sends one backend check-in and shows CHECKED IN. A second tap only shows
        // ALREADY CHECKED IN and sends nothing.
        rows.getChildAt(0).findViewById(R.id.iv_check_in).performClick();
        await(() -> backendCheckins("701").size() == 1);
        await(() -> "CHECKED IN".equals(texts(search.getWindow().getDecorView(), R.id.tv_registrant_checkin_status).get(0)));
        rows.getChildAt(0).findViewById(R.id.iv_check_in).performClick();
        await(() -> "ALREADY CHECKED IN".equals(texts(search.getWindow().getDecorView(), R.id.tv_registrant_checkin_status).get(0)));
        assertEquals(1, backendCheckins("701").size());
        // The row opens the registrant's check-in history.
        rows.getChildAt(0).findViewById(R.id.ll_detail).performClick();
        assertEquals("Ana Silva", text(screen(nextStarted(search)), R.id.name));
    }

    @Test
    public void offlineTheSearchFiltersTheDevicesRegistrantsAndKeepsTheCheckinToSync() throws Exception {
        // The offline flag is keyed by event id and written with commit, so it is already stored
        // when the screen opens.
        TCApplication.getInstance().getSharedPreferences("checkin", android.content.Context.MODE_PRIVATE).edit().putBoolean("offline_1001", true).commit();
        Activity search = screen(Navigator.REQUEST_SEARCH, "eventid", "1001", "parenttype", "event", "parentid", "1001", "checkInType", "fastscan");
        // "lindq" matches only 703 among the registrants stored on the device.
        search(search).searchView.setQuery("lindq", true);
        await(() -> names(search).equals(Arrays.asList("Cara Lindqvist")));
        androidx.recyclerview.widget.RecyclerView rows = search.findViewById(R.id.recycle_view_search_registrant);
        rows.getChildAt(0).findViewById(R.id.iv_check_in).performClick();
        // Kept on the device (its own id, not the backend's check-in call), then synced.
        await(() -> backendCheckins("703").size() == 3);
        // The third backend record for 703 is the offline check-in; its id is 36 characters long
        // and was made on the device.
        assertEquals(36, backendCheckins("703").get(2).get("id").length());
        assertEquals("checkin", backendCheckins("703").get(2).get("action"));
    }

    @Test
    public void anAttendeesHistoryListsTheirCheckinsNewestFirstAndASwipeDeletesOne() throws Exception {
        // Opening the dashboard first runs the sync, which fills the local check-ins for 702.
        dashboard();
        Activity history = screen(Navigator.REQUEST_DETAIL, "attendeeid", "702");
        assertEquals("Ben Okafor", text(history, R.id.name));
        View root = history.getWindow().getDecorView();
        String event = Database.getFirst("events", "id", "1001").get("name");
        // The history shows two rows, the event and then the keynote, and the first date reads
        // "Checked in at ...".
        assertEquals(Arrays.asList(event, "Opening keynote"), texts(root, R.id.title));
        assertTrue(texts(root, R.id.date).get(0).startsWith("Checked in at "));

        android.widget.ListView list = history.findViewById(android.R.id.list);
        View row = list.getChildAt(1);
        // The swipe goes down at x=5 in the middle of row 1, then moves and lifts at the row's
        // width minus 5, all within 100 ms. Row 1's record c0 is then marked deleted "1" and
        // leaves the list.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, row.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, row.getWidth() - 5, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(event), texts(root, R.id.title));
        assertEquals("1", Database.getFirst("checkins", "id", "c0").get("deleted"));
    }

    @Test
    public void theSessionPickerHasADayPerPageAndOpensTheDashboardOfASession() throws Exception {
        Activity picker = screen("app.checkin.SessionPagerFragment", "eventid", "1001", "launcherid", "13");
        View root = picker.getWindow().getDecorView();
        // Today's page: the main stage's keynote with its tag, and the panel that needs registration and is full.
        await(() -> texts(root, R.id.title).containsAll(Arrays.asList("Opening keynote", "Data panel")));
        // On the first page, prev is invisible.
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.prev).getVisibility());
        assertTrue(texts(root, R.id.tags).contains("keynote"));
        android.widget.ListView list = null;
        androidx.viewpager.widget.ViewPager pager = picker.findViewById(R.id.pager);
        list = pager.getChildAt(0).findViewById(android.R.id.list);
        // The panel's row is found by its title rather than by a fixed position.
        int panel = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.title).contains("Data panel")) panel = i;
        }
        android.view.ViewGroup badges = list.getChildAt(panel).findViewById(R.id.badges);
        // The panel row carries exactly one badge.
        assertEquals(1, badges.getChildCount());

        // Tapping the panel row opens the session dashboard with session 402 as its parent.
        list.performItemClick(list.getChildAt(panel), panel, panel);
        Intent dashboard = nextStarted(picker);
        assertEquals(Navigator.TYPE_SESSION, dashboard.getStringExtra("clazz"));
        assertEquals("session", dashboard.getStringExtra("parenttype"));
        assertEquals("402", dashboard.getStringExtra("parentid"));

        // Next moves to the following day's page. That page shows a single group header, and next
        // is invisible there while prev is visible.
        picker.findViewById(R.id.next).performClick();
        await(() -> texts(root, R.id.group).size() == 1 && picker.findViewById(R.id.next).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.prev).getVisibility());
    }
}
