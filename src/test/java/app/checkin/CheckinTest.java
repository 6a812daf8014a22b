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
import app.StartTest;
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

    private Activity dashboard() throws Exception {
        StartTest.click(launcher.getWindow().getDecorView(), "Check-in");
        Activity dashboard = screen(nextStarted(launcher));
        // The sync brings the backend's check-ins: Ben is in, Cara has left.
        await(() -> "2".equals(text(dashboard, R.id.checkins_total)));
        return dashboard;
    }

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
        await(() -> texts(dashboard.getWindow().getDecorView(), R.id.title).equals(Arrays.asList("Cara Lindqvist", "Ben Okafor")));

        shadowOf(dashboard).clickMenuItem(43);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Database.count("checkins", "synced = '0'", new String[0]) == 1);
        shadowOf(dashboard).clickMenuItem(44);
        await(() -> backendCheckins("702").size() == 2);
        assertEquals("checkout", backendCheckins("702").get(1).get("action"));
        await(() -> Database.count("checkins", "synced = '0'", new String[0]) == 0);
        await(() -> "0".equals(text(dashboard, R.id.checkins_in)) && "2".equals(text(dashboard, R.id.checkins_out)));
    }

    @Test
    public void aCounterListsItsAttendeesAndTheScannerWaitsForTheCamera() throws Exception {
        Activity dashboard = dashboard();
        // Taps within a second of the last are ignored: the clock moves on first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        dashboard.findViewById(R.id.checkins_in_ll).performClick();
        Activity in = screen(nextStarted(dashboard));
        assertEquals(Arrays.asList("Ben Okafor"), texts(in.getWindow().getDecorView(), R.id.title));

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
        Map<String, String> counts = Database.getFirst("checkincount", "parentid", "1001").values;
        assertEquals(Arrays.asList("2", "1", "1"), Arrays.asList(counts.get("total"), counts.get("checkedin"), counts.get("checkedout")));
    }

    private static android.widget.EditText editText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String status(Activity scan, int tab) {
        androidx.viewpager.widget.ViewPager pager = scan.findViewById(R.id.pager);
        RegistrantAdapter page = (RegistrantAdapter) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return ((TextView) page.getView().findViewById(R.id.sub)).getText().toString();
    }

    private static void scanAndAwait(Activity scan, int tab, String code, String statusKey) {
        assertTrue(com.melvovio.app.views.zxing.ZXingScannerView.feed(code));
        String expected = localization.Translations.get(statusKey);
        await(() -> expected.equals(status(scan, tab)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    @Test
    public void aScannedCodeChecksItsRegistrantInOnceAndAnUnknownCodeIsRefused() throws Exception {
        Activity scan = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "event", "parentid", "1001");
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
        editText(input.getWindow().getDecorView()).setText("NOBODY");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String invalid = localization.Translations.get("checkin_label_invalid_code");
        await(() -> invalid.equals(status(scan, 0)));
    }

    @Test
    public void theCheckOutTabChecksOutAndARestrictedSessionRefusesOthers() throws Exception {
        Activity scan = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "event", "parentid", "1001");
        ((androidx.viewpager.widget.ViewPager) scan.findViewById(R.id.pager)).setCurrentItem(1);
        scanAndAwait(scan, 1, "B702-1001", "checkin_label_checked_out");
        assertEquals("checkout", backendCheckins("702").get(1).get("action"));
        scanAndAwait(scan, 1, "B702-1001", "checkin_label_already_checked_out");

        Activity session = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "session", "parentid", "402");
        scanAndAwait(session, 0, "B702-1001", "checkin_label_access_denied");
        scanAndAwait(session, 0, "A701-1001", "checkin_label_checked_in");
    }

    @Test
    public void withCheckOutDisabledTheScannerOnlyChecksIn() throws Exception {
        android.content.ContentValues disabled = new android.content.ContentValues();
        disabled.put("disablecheckout", "1");
        Database.update("checkinsettings", disabled, "eventid = ?", new String[]{"1001"});
        Activity scan = screen(Navigator.REQUEST_SCAN, "eventid", "1001", "parenttype", "event", "parentid", "1001");
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) scan.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, scan.findViewById(R.id.checkins_out_ll).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.tabscontainer).getVisibility());
    }
}
