/*
 * Drives the scavenger hunt under the h1000dp qualifier, with a user signed in before start.
 * scan() is the shared step: it taps add, opens the scanner screen, feeds a code to
 * ZXingScannerView, and hands the scanner's result back to the hunt by hand. The tests then check
 * toasts, the completion dialog and the backend's scavengerhuntscan rows. One test takes the
 * device offline to keep a scan pending in the local Database, and another deletes the local scans
 * to simulate a fresh device.
 */
package app.velrino;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.views.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.AppTest;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** The scavenger hunt: items, scans through the scanner, completion, sync with the backend. */
@Config(qualifiers = "h1000dp")
public class HuntTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    private Activity hunt() throws Exception {
        Activity hunt = tile("Hunt");
        // The hunt is ready once its three items are listed.
        await(() -> texts(hunt.getWindow().getDecorView(), R.id.text).size() == 3);
        return hunt;
    }

    /** Scans the code through the scanner screen and hands its result back to the hunt. */
    private static void scan(Activity hunt, String code) {
        hunt.findViewById(R.id.add_button).performClick();
        Intent scanner = nextStarted(hunt);
        assertEquals("com.melvovio.app.modules.scanner.ScannerFragment", scanner.getStringExtra("clazz"));
        Activity camera = screen(scanner);
        // The assertion requires feed to accept the code, and the camera screen then finishes with
        // its result.
        assertTrue(ZXingScannerView.feed(code));
        await(camera::isFinishing);
        // The result goes back through receiveResult with the scanner's own intent, and the looper
        // is idled so the hunt handles it before the next step.
        shadowOf(hunt).receiveResult(scanner, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scansMarkItemsFoundAndTheLastOneCongratulates() throws Exception {
        Activity hunt = hunt();
        assertEquals(Arrays.asList("Poster A", "Poster B", "Poster C"), texts(hunt.getWindow().getDecorView(), R.id.text));

        scan(hunt, "HUNT-B");
        // The backend table appears only once the first scan reaches it, and code HUNT-B belongs
        // to catalog item c2.
        await(() -> backend.data().containsKey("scavengerhuntscan"));
        assertEquals("c2", backend.data().get("scavengerhuntscan").get(0).get("catalogid"));

        // A repeated code and an unknown code each end in a toast rather than a found item.
        scan(hunt, "HUNT-B");
        assertEquals("You found this one already.", ShadowToast.getTextOfLatestToast());
        scan(hunt, "NOT-A-POSTER");
        assertEquals("This code is not part of the hunt.", ShadowToast.getTextOfLatestToast());

        scan(hunt, "HUNT-A");
        scan(hunt, "HUNT-C");
        // Once all three items are found, the completion dialog shows with its message visible.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message).getVisibility());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("You found them all!"));
    }

    @Test
    public void aGroupOpensItsOwnItemsAndCongratulatesWhenComplete() throws Exception {
        // The hunt's posters move into a group of its own.
        android.content.ContentValues group = new android.content.ContentValues();
        // A subgroup under g1 is inserted locally and every hunt item moves into it, so the top
        // level lists the group instead of the items.
        group.put("id", "g2");
        group.put("parentid", "g1");
        group.put("name", "Hall A");
        Database.insert("groups", group);
        android.content.ContentValues moved = new android.content.ContentValues();
        moved.put("groupid", "g2");
        Database.update("groupitems", moved, "groupid = 'g1'");
        Activity top = tile("Hunt");
        await(() -> texts(top.getWindow().getDecorView(), R.id.text).equals(Arrays.asList("Hall A")));
        android.widget.ListView groups = top.findViewById(android.R.id.list);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Activity hunt = screen(nextStarted(top));
        await(() -> texts(hunt.getWindow().getDecorView(), R.id.text).size() == 3);
        for (String code : Arrays.asList("HUNT-A", "HUNT-B", "HUNT-C")) scan(hunt, code);
        await(() -> backend.data().containsKey("scavengerhuntscan") && backend.data().get("scavengerhuntscan").size() == 3);
        // Scans sent from the group's screen still carry event id 1001.
        assertEquals("1001", backend.data().get("scavengerhuntscan").get(0).get("eventid"));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("You found them all!"));
    }

    @Test
    public void aScanTakenOfflineIsSentWhenTheAppSyncsOnline() throws Exception {
        Activity hunt = hunt();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) hunt.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is saved, then removed to take the device offline, and restored later
        // from the saved value.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scan(hunt, "HUNT-A");
        // While offline, the scan is kept as one pending row for event 1001 and nothing reaches
        // the backend.
        await(() -> new VelriNoManager().countPendingScans("1001") == 1);
        assertTrue(!backend.data().containsKey("scavengerhuntscan"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restarting from the splash screen and opening the screen it starts triggers the sync
        // that sends the pending scan.
        start.Start.open(nextStarted(start.Start.splash()));
        await(() -> backend.data().containsKey("scavengerhuntscan"));
        assertEquals("c1", backend.data().get("scavengerhuntscan").get(0).get("catalogid"));
    }

    @Test
    public void pendingScansSyncAndComeBackOnAnotherDevice() throws Exception {
        Activity hunt = hunt();
        scan(hunt, "HUNT-A");
        VelriNoManager manager = new VelriNoManager();
        await(() -> manager.countPendingScans("1001") == 1);
        // A sync before the next download sends the pending scan again; the backend keeps it once.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(manager, "syncPendingScans");
        assertEquals(1, backend.data().get("scavengerhuntscan").size());

        // Deleting all local scans simulates a fresh device; downloading the event's items then
        // restores the scan from the backend with none pending.
        Database.delete("scavengerhuntscan", null, null);
        assertEquals("SUCCESS", manager.downloadScavengerItems("1001"));
        assertEquals(0, manager.countPendingScans("1001"));
        assertEquals("c1", Database.getFirst("scavengerhuntscan", "eventid", "1001").get("catalogid"));
    }
}
