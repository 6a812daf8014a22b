/*
 * Robolectric tests of contact requests against the fake backend. signedIn stores a user session
 * and runs the registrant download under it, so each test acts as the user it picks. confirmResult
 * closes the result dialog that both flows end with. The first test, as 702, accepts the waiting
 * request and checks the backend status, the result handed back to the caller and the emptied
 * list. The second, as 701, sends a request to 702 from the discovered-contacts dialog and checks
 * that the dialog is removed.
 */
package app.avatar;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import app.AppTest;
import app.networking.ContactManager;
import backend.Backend;
import database.Database;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.texts;

/** Contact requests: one waiting for the user is accepted; a discovered contact gets one. */
public class ContactRequestsTest extends AppTest {
    /**
     * The session is saved before the manager is built, so the download runs as that user. The
     * password is stored through Backend.hash rather than as plain text.
     */
    private ContactManager signedIn(String id, String email, String password) throws Exception {
        UserSession.saveUser(TCApplication.getInstance(), new JSONObject().put("id", id).put("email", email).put("passhash", Backend.hash(password)));
        ContactManager manager = new ContactManager(TCApplication.getInstance());
        manager.executeTask("TASK_DOWNLOAD_REGISTRANT", null);
        return manager;
    }

    /** Waits for the result message and confirms it. */
    private static void confirmResult() {
        // The first idle lets pending main-thread work run so the dialog is ready before its
        // button is clicked; the second idle lets the click's handlers finish.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void anAcceptedRequestConnectsAndTheHomeIsToldToRefresh() throws Exception {
        // Fetching contact requests right after signing in gives the list screen a request to
        // show.
        signedIn("702", "ben@example.org", "summit-ben").executeTask("TASK_GET_CONTACT_REQUEST", null);
        Activity requests = screen("app.avatar.ContactRequestsFragment");
        View root = requests.getWindow().getDecorView();
        assertEquals(Arrays.asList("Cara Lindqvist"), texts(root, R.id.title));

        root.findViewById(R.id.accept).performClick();
        // The accept is sent asynchronously, so the test waits for request cr-3 to read "accepted"
        // on the backend before confirming the dialog.
        await(() -> "accepted".equals(backend.row("contactrequests", "id", "cr-3").get("status")));
        confirmResult();
        // After confirmation the screen finishes with RESULT_OK and KEY_RESULT "RESULT_REFRESH",
        // and the accepted request then leaves the list.
        assertEquals(Activity.RESULT_OK, shadowOf(requests).getResultCode());
        assertEquals("RESULT_REFRESH", shadowOf(requests).getResultIntent().getStringExtra("KEY_RESULT"));
        await(() -> texts(root, R.id.title).isEmpty());
    }

    @Test
    public void aDiscoveredContactGetsARequestAndLeavesTheList() throws Exception {
        signedIn("701", "ana@example.org", "summit-ana");
        Activity host = screen("app.form2.FormSuccessFragment");
        // The dialog is built directly from one local registrant row, 702, which the download in
        // signedIn filled in.
        ContactListDialog dialog = ContactListDialog.newInstance(Collections.singletonList(Database.getFirst("registrant", "id", "702")), "Discovered", 1);
        dialog.show(((FragmentActivity) host).getSupportFragmentManager(), "discovered");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.accept).performClick();
        // All backend requests are scanned, because others may already exist; only one from 701 to
        // 702 with status pending counts.
        await(() -> {
            for (Map<String, String> request : backend.data().get("contactrequests")) {
                if ("701".equals(request.get("from")) && "702".equals(request.get("to")) && "pending".equals(request.get("status"))) return true;
            }
            return false;
        });
        confirmResult();
        // Once the result is confirmed, the dialog is no longer attached to the fragment manager.
        assertFalse(dialog.isAdded());
    }
}
