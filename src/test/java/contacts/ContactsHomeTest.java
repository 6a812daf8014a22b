/*
 * Drives the networking home screen under Robolectric on a tall display, with a user logged in
 * before start, and checks its list against the in-memory backend's contactrequests table. The
 * helpers below open the Networking tile and wait for a known contact, read the list's row texts,
 * pick an entry of the latest list dialog, and press OK on the latest alert. Each dialog helper
 * drains the main looper after its click, so the click's effects are in place before the next
 * assertion.
 */
package contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.AppTest;
import app.avatar.ContactListDialog;
import app.avatar.DiscoverPanelFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** The networking home: the user's contacts and requests, their order, search, removal, export and discovery. */
@Config(qualifiers = "h1000dp")
public class ContactsHomeTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    /**
     * Returns only once a known contact row is shown, so the list has loaded from the backend
     * before any test reads it.
     */
    private Activity home() throws Exception {
        Activity home = tile("Networking");
        await(() -> rows(home).contains("Ben Okafor"));
        return home;
    }

    /**
     * Texts of every text1 view under the list, so section headings such as "Contacts" come out as
     * rows in their place.
     */
    private static List<String> rows(Activity home) {
        return texts(home.findViewById(R.id.recyclerView), android.R.id.text1);
    }

    /** Picks the entry of the list dialog that shows. */
    private static void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item click with the index as both position and id.
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until an alert is the latest dialog and showing, idles so the work queued by showing
     * it has run, presses OK, then idles again so the button's handler has run.
     */
    private static void confirm() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHomeListsTheContactsAndBadgesTheRequestsWaiting() throws Exception {
        // Makes cr-2 a pending request from 703 to 701, so the badge is expected to read 1.
        java.util.Map<String, String> request = backend.row("contactrequests", "id", "cr-2");
        request.put("from", "703");
        request.put("to", "701");
        request.put("status", "pending");
        Activity home = home();
        await(() -> "1".equals(((TextView) home.findViewById(R.id.contactRequestBadge)).getText().toString()));
        // The incoming request shows only in the badge, not as a row.
        assertEquals(Arrays.asList("Contacts", "Ben Okafor"), rows(home));

        home.findViewById(R.id.viewContactRequest).performClick();
        // The opened screen is identified by the fragment class name in the started intent's clazz
        // extra.
        assertEquals("app.avatar.ContactRequestsFragment", nextStarted(home).getStringExtra("clazz"));
    }

    @Test
    public void ordersGroupTheContactsAndTheSearchKeepsTheMatches() throws Exception {
        // cr-2 keeps its own sender and receiver; once pending, it appears under its own "Sent
        // requests" heading.
        backend.row("contactrequests", "id", "cr-2").put("status", "pending");
        Activity home = home();
        await(() -> rows(home).contains("Cara Lindqvist"));
        assertEquals(Arrays.asList("Contacts", "Ben Okafor", "Sent requests", "Cara Lindqvist"), rows(home));

        // Menu item 1 opens the order choice; entry 1 adds a group heading above each person, such
        // as "Nordlab" above the sent request.
        shadowOf(home).clickMenuItem(1);
        choose(1);
        await(() -> rows(home).contains("Nordlab"));
        assertEquals(Arrays.asList("Contacts", "Okafor & Co", "Ben Okafor", "Sent requests", "Nordlab", "Cara Lindqvist"), rows(home));

        ((EditText) home.findViewById(R.id.searchView)).setText("nord");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Sent requests", "Cara Lindqvist"), rows(home));
        ((EditText) home.findViewById(R.id.searchView)).setText("nobody");
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptySearchView).getVisibility());
    }

    @Test
    public void withoutContactsTheIntroDiscoversRegistrantsToConnectWith() throws Exception {
        // Deletes every request to or from 701, leaving no contacts, so the intro is shown instead
        // of the list.
        backend.data().get("contactrequests").removeIf(request -> "701".equals(request.get("from")) || "701".equals(request.get("to")));
        // Not home(), which would wait for a contact that no longer exists.
        Activity home = tile("Networking");
        await(() -> home.findViewById(R.id.contactsDiscoverInfo).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.discoverIcon).performClick();
        // the frames that draw the panel's slide (Robolectric draws none)
        SlidingUpPanelLayout panel = home.findViewById(R.id.slidingLayout);
        // Steps the clock one 16 ms frame at a time and calls computeScroll by hand until the
        // panel has attached the discover fragment.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
            return ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("DiscoverPanelFragment") instanceof DiscoverPanelFragment;
        });
        // Half-second steps until the contact list dialog has been added.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("ContactListDialog") != null;
        });
        ContactListDialog dialog = (ContactListDialog) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("ContactListDialog");
        assertEquals(Arrays.asList("Ben Okafor"), texts(dialog.getDialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void aLongPressRemovesTheContactAtTheServerAfterTheConfirm() throws Exception {
        Activity home = home();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // Child index matches row index only while every row is laid out, which the 1000dp height
        // helps ensure.
        View ben = list.getChildAt(rows(home).indexOf("Ben Okafor"));
        ben.performLongClick();
        // The first OK agrees to the removal, after which row cr-1 must vanish from the backend.
        confirm();
        await(() -> backend.row("contactrequests", "id", "cr-1") == null);
        // A second alert follows the removal and is accepted the same way.
        confirm();
        // Checks the fragment's item list as well as the drawn rows.
        await(() -> !((ContactsHomeFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.contentbox1)).buildItemList().toString().contains("Ben"));
        // The other contact stays listed, without the intro.
        await(() -> rows(home).equals(Arrays.asList("Contacts", "Cara Lindqvist")));
        assertTrue(home.findViewById(R.id.contactsDiscoverInfo).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theExportSharesTheCsvOrFillsTheAddressBook() throws Exception {
        Activity home = home();
        // Menu item 2 is the export; entry 0 shares a CSV through a chooser, and entry 1 writes
        // into the device's contacts.
        shadowOf(home).clickMenuItem(2);
        choose(0);
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        // The file is expected to be served by the app's own provider, whose authority is the
        // package name plus ".fileprovider".
        assertEquals(home.getPackageName() + ".fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        Application app = TCApplication.getInstance();
        // Granted up front, so the address-book route does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        shadowOf(home).clickMenuItem(2);
        choose(1);
        // Waits until operations have been applied to the contacts provider, then accepts the
        // alert that follows.
        await(() -> !shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        confirm();
    }
}
