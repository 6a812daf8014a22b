/*
 * Robolectric tests of a logged-in user's screens: My profile with its barcode and logout, the
 * digital pass download, profile editing with e-mail validation, the settings for language, units
 * and discoverability, and travel details or their empty state. The user is logged in before the
 * app starts. Tests reach screens through a tile or by opening the fragment directly with
 * `screen`. Each change is checked on both sides: the backend row and the locally saved session
 * user or settings.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DigitalPassUtils;
import com.melvovio.app.utils.IntentKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import backend.Backend;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.texts;

/** My profile, edit profile, settings and travel details of a logged-in user. */
@Config(qualifiers = "h1200dp")
public class ProfileTest extends AppTest {
    /**
     * The user is logged in before the launcher starts, so profile screens find a session.
     */
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    /**
     * Idling before the click lets the dialog build its buttons. Idling after it runs what the
     * click queued, such as ending the session.
     */
    private static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myProfileShowsTheUserAndLogoutEndsTheSession() throws Exception {
        Activity profile = tile("My profile");
        View root = profile.getWindow().getDecorView();
        await(() -> texts(root, R.id.name).contains("Ana Silva"));
        assertEquals("Lab lead", texts(root, R.id.title).get(0));
        assertEquals("Helix Labs", texts(root, R.id.company).get(0));
        assertTrue(texts(root, R.id.text).contains("A701-1001"));
        // The barcode view holds a `BitmapDrawable` with a bitmap, so the user's code was rendered
        // as an image.
        assertNotNull(((BitmapDrawable) ((ImageView) root.findViewById(R.id.barcode)).getDrawable()).getBitmap());
        // The user's interests are joined with ", " into a single hint.
        assertEquals("Genomics, Data science", texts(root, R.id.hint).get(0));
        List<String> cells = texts(root, R.id.text);
        assertTrue(cells.containsAll(java.util.Arrays.asList("Personal info", "Travel details", "Settings", "Log out")));

        StartTest.click(root, "Log out");
        // Confirming logout ends the session, sets result code 415 and closes the profile.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserSession.isLoggedIn(profile));
        assertEquals(415, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void digitalPassDownloadsFromTheBackend() throws Exception {
        Activity profile = screen("app.myprofile.MyProfileFragment", "eventid", "1001", "launcherid", "3");
        View fab = profile.findViewById(R.id.fabDigitalPass);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // The popup appears only after 300 ms of main-looper time, so the test advances that much
        // before reading it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Download", texts(popup, R.id.tv_download_pass).get(0));
        popup.findViewById(R.id.tv_download_pass).performClick();
        // The download is asynchronous, so the test waits for a non-empty pass file and then
        // compares its text with the backend's pass.
        await(() -> DigitalPassUtils.passFile(profile).length() > 0);
        assertEquals("PASS-1001", new String(Files.readAllBytes(DigitalPassUtils.passFile(profile).toPath())).trim());
    }

    @Test
    public void editProfileRefusesABadEmailAndSavesTheRest() throws Exception {
        Activity edit = screen("app.myprofile.EditProfileFragment");
        EditText first = edit.findViewById(R.id.et_firstname), email = edit.findViewById(R.id.et_email);
        // The form opens pre-filled with the session user's first name.
        assertEquals("Ana", first.getText().toString());
        email.setText("not an address");
        // The save action, menu item 769, refuses the malformed e-mail with a toast and leaves the
        // screen open.
        shadowOf(edit).clickMenuItem(769);
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        email.setText("anna@example.org");
        first.setText("Anna");
        // With a valid e-mail, saving finishes the screen and writes the new first name to both
        // the backend registrant and the local session user.
        shadowOf(edit).clickMenuItem(769);
        await(edit::isFinishing);
        assertEquals("Anna", backend.row("registrants", "id", "701").get("firstname"));
        assertEquals("Anna", UserSession.getUser(edit).get("firstname"));
    }

    @Test
    public void settingsChangeTheLanguageUnitsAndDiscoverability() {
        Activity settings = screen("app.settings.SettingsFragment", "eventid", "1001");
        View root = settings.getWindow().getDecorView();
        assertEquals("Version 1.0", texts(root, R.id.version).get(0));
        assertEquals("English", texts(root, R.id.language).get(0));

        settings.findViewById(R.id.metric).performClick();
        ListView metrics = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second unit in the dialog is miles. `performItemClick` takes the row view, the
        // position and the id.
        metrics.performItemClick(metrics.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Miles", texts(root, R.id.metricunit).get(0));

        SwitchCompat discoverable = settings.findViewById(R.id.switchDiscoverable);
        discoverable.setChecked(true);
        // Turning the switch on sends the change to the backend, where `discoverable` becomes "1".
        await(() -> "1".equals(backend.row("registrants", "id", "701").get("discoverable")));

        settings.findViewById(R.id.lang).performClick();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Deutsch is assumed to be one of the first two entries, so its position is found rather
        // than fixed.
        int deutsch = "Deutsch".equals(languages.getAdapter().getItem(0)) ? 0 : 1;
        languages.performItemClick(languages.getChildAt(deutsch), deutsch, deutsch);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing Deutsch stores "de" for event 1001. The result code 415 and the refresh flag in
        // the result intent ask the opener to reload.
        assertEquals("de", DeviceUtils.getLanguage(settings, "1001"));
        assertEquals(415, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(IntentKeys.RESULT_REFRESH, false));
    }

    @Test
    public void travelDetailsShowTheUsersTripOrTheEmptyState() throws Exception {
        Activity travel = screen("travel.TravelDetailsFragment");
        View root = travel.getWindow().getDecorView();
        await(() -> texts(root, R.id.title).size() == 2);
        // Ana's trip shows two entries: a flight and a hotel.
        assertEquals(java.util.Arrays.asList("Lisbon to Boston", "Harbour Hotel"), texts(root, R.id.title));

        // The session is switched to registrant 702. The password hash is made with
        // `Backend.hash`, so the backend accepts this user, who has no travel details.
        UserSession.saveUser(travel, new JSONObject().put("id", "702").put("email", "ben@example.org").put("passhash", Backend.hash("summit-ben")));
        Activity empty = screen("travel.TravelDetailsFragment");
        await(() -> texts(empty.getWindow().getDecorView(), R.id.no_items).contains("No travel details yet"));
        // The empty state shows its message, and its container is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_content).getVisibility());
    }
}
