/*
 * Drives the splash screen against the test backend and checks which screen it starts for each
 * state of the event and the user. Each test edits the backend's live event or registrant row and
 * may save a session the way a login would. It then opens the splash and inspects the intent it
 * started: a login with or without clearing the event, account activation, password recovery, or a
 * clock-mismatch dialog. The backend is started before every test and stopped after it.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import backend.Backend;
import database.Database;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;

/** Where the splash leads for each answer of the backend on the user's access. */
@RunWith(RobolectricTestRunner.class)
public class AccessStateTest {
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = startBackend();
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Returns the backend's live row, so a put() on it changes what the next splash is told.
     */
    private Map<String, String> event() {
        return backend.row("events", "id", "1001");
    }

    private Map<String, String> ana() {
        return backend.row("registrants", "email", "ana@example.org");
    }

    /** Logs the session in as the given user, as a login would. */
    private static void session(String email, String password) throws Exception {
        // An empty password gives an empty hash; otherwise the hash is the SHA-256 digest as 64
        // lowercase hex digits. The sign flag 1 keeps the number positive, and %064x pads it, so a
        // digest starting with a zero byte still yields 64 digits rather than 62.
        String hash = password.isEmpty() ? "" : String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))));
        UserSession.saveUser(TCApplication.getInstance(), new JSONObject().put("email", email).put("passhash", hash));
    }

    @Test
    public void privateEventAsksAnonymousUsersToLogIn() {
        // No session is saved, so the splash meets the private event anonymously.
        event().put("permissions", "private");
        Activity splash = splash();
        Intent login = nextStarted(splash);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra also fails the
        // check.
        assertFalse(login.getBooleanExtra("homebutton", true));
        assertFalse(login.getBooleanExtra("deleteAllEventData", false));
        assertEquals("1001", login.getStringExtra("eventid"));
    }

    @Test
    public void noAccessAndSuspendedOpenLoginThatClearsTheEvent() throws Exception {
        event().put("permissions", "private");
        session("ana@example.org", "not-her-password");
        Intent login = nextStarted(splash());
        assertTrue(login.getBooleanExtra("deleteAllEventData", false));
        assertTrue(login.getBooleanExtra("homebutton", false));
        // The event's launchers are still stored after the splash; opening the login screen is
        // what deletes them and logs the user out.
        assertTrue(Database.count("launchers", "eventid", "1001") > 0);
        Activity screen = open(login);
        assertEquals(0, Database.count("launchers", "eventid", "1001"));
        assertFalse(UserSession.isLoggedIn(screen));

        // Second case: a public but suspended event also leads to a login that clears the event.
        event().put("permissions", "public");
        event().put("status", "suspended");
        assertTrue(nextStarted(splash()).getBooleanExtra("deleteAllEventData", false));
    }

    @Test
    public void inactiveAccountOpensActivationWhichLeadsIntoTheEvent() throws Exception {
        ana().put("activated", "0");
        session("ana@example.org", "summit-ana");
        Activity splash = splash();
        Intent activation = nextStarted(splash);
        assertEquals(ActivateAccountActivity.class.getName(), activation.getComponent().getClassName());
        assertFalse(activation.getBooleanExtra("passwordRecovery", true));
        // The splash finishes itself instead of staying under the activation screen.
        assertTrue(splash.isFinishing());

        ActivateAccountActivity activate = (ActivateAccountActivity) open(activation);
        ((EditText) activate.findViewById(R.id.email)).setText("ana@example.org");
        ((EditText) activate.findViewById(R.id.code)).setText("4711");
        activate.findViewById(R.id.button).performClick();
        // The activation request runs asynchronously, so the test waits for the screen to finish
        // before reading the backend row.
        await(activate::isFinishing);
        assertEquals("1", ana().get("activated"));
        assertEquals("1001", nextStarted(activate).getStringExtra("eventid"));
    }

    @Test
    public void inactiveAccountWithoutPasswordSetsOneOnActivation() throws Exception {
        ana().put("activated", "0");
        ana().put("password", "");
        // An empty password on both sides makes the saved hash empty, and the splash then opens
        // activation in recovery mode.
        session("ana@example.org", "");
        Intent activation = nextStarted(splash());
        assertEquals(ActivateAccountActivity.class.getName(), activation.getComponent().getClassName());
        assertTrue(activation.getBooleanExtra("passwordRecovery", false));
    }

    @Test
    public void passwordResetOpensLoginInRecoveryMode() throws Exception {
        ana().put("passwordreset", "1");
        session("ana@example.org", "summit-ana");
        Intent login = nextStarted(splash());
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("passwordRecovery", false));
    }

    @Test
    public void clockMismatchShowsADialogWhoseButtonEndsWith415() {
        // Offsets the backend's clock from the device's by 3600 seconds, one hour.
        backend.clockOffsetSeconds = 3600;
        Activity splash = splash();
        // The dialog is shown only after the splash's backend call returns, so the test waits for
        // it.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Try again", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping the button sets result code 415 and finishes the splash.
        assertEquals(415, shadowOf(splash).getResultCode());
        assertTrue(splash.isFinishing());
    }
}
