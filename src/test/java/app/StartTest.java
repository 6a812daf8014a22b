/*
 * Robolectric tests of the app's start: the splash opens a launcher that lists the event's visible
 * tiles, a newer app version shows the update box, tiles open modules or sub-launchers, and login
 * works both behind a gate and directly. `click` and `logIn` are static helpers that the other
 * test classes reuse. `click` finds a view by its exact text and clicks the nearest clickable
 * ancestor, or the list item for rows inside an `AdapterView`. `logIn` fills the form, submits it
 * and waits for either success or an error message.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.Backend;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;
import static start.Start.texts;

/** The start: splash, launcher, its tiles, the login gate and login. */
public class StartTest extends AppTest {



    /** Clicks the tile or row whose text is the given one. */
    public static void click(View root, String text) {
        // Starting from the matching text, the loop climbs to the first ancestor with a click
        // listener, or it stops at a child of an `AdapterView`.
        View view = find(root, text);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        // Rows of an `AdapterView` usually have no listener of their own, so the click goes
        // through the list's `performItemClick` at the row's position.
        if (!view.hasOnClickListeners()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
    }

    /**
     * Searches depth first in child order and returns the first view whose whole text matches
     * exactly, or null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void splashOpensTheLauncherWithTheEventsVisibleTiles() {
        assertTrue(launcher instanceof BaseLauncher);
        assertEquals("Research Summit", launcher.getTitle().toString());
        // The tiles appear in their launcher order, and only visible tiles are listed.
        assertEquals(Arrays.asList("News", "Polls", "My profile", "Inbox", "Practical info", "Location", "Networking", "Hunt", "Ask", "Feedback", "Chat", "Check-in"),
                texts(launcher.getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void aNewerAppVersionIsOfferedAsAnUpdate() throws Exception {
        assertEquals(View.GONE, launcher.findViewById(R.id.linear_update_box).getVisibility());
        // Raising `androidversion` on the backend above the installed version, then running the
        // splash again, shows the update box.
        backend.row("app", "id", "8285").put("androidversion", "1.1");
        Activity again = open(nextStarted(start.Start.splash()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.linear_update_box).getVisibility());
    }

    @Test
    public void tilesOpenTheirModuleOrTheirSubLauncher() throws Exception {
        click(launcher.getWindow().getDecorView(), "Polls");
        Intent module = nextStarted(launcher);
        // A module tile starts the generic activity, with the fragment named in `clazz` and the id
        // of the launcher it came from.
        assertEquals(TCActivity.class.getName(), module.getComponent().getClassName());
        assertEquals("app.polls.PollsFragment", module.getStringExtra("clazz"));
        assertEquals("2", module.getStringExtra("launcherid"));

        click(launcher.getWindow().getDecorView(), "Practical info");
        // A folder tile opens a sub-launcher that lists its own tiles.
        Activity list = open(nextStarted(launcher));
        assertEquals(Arrays.asList("My bag", "My program", "Venue", "Reviews"), texts(list.getWindow().getDecorView(), R.id.text));
        click(list.getWindow().getDecorView(), "Venue");
        assertEquals("app.floorplan.FloorPlanFragment", nextStarted(list).getStringExtra("clazz"));
    }

    @Test
    public void loginGateThenLoginReloadsTheLauncher() throws Exception {
        click(launcher.getWindow().getDecorView(), "Inbox");
        Intent gate = nextStarted(launcher);
        // Inbox needs a login, so the gate opens the login screen with `restart` set to false.
        assertEquals(Login.class.getName(), gate.getComponent().getClassName());
        assertFalse(gate.getBooleanExtra("restart", true));

        Login login = (Login) open(gate);
        Intent result = logIn(login, "ana@example.org", "summit-ana");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("ana@example.org", result.getStringExtra("login"));
        assertTrue(UserSession.isLoggedIn(login));

        // Passing the login result back makes the launcher start exactly one splash, so it reloads
        // as logged in, and then finish.
        shadowOf(launcher).receiveResult(gate, Activity.RESULT_OK, result);
        assertEquals(LoopdSplashActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertNull("one splash", shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());

        click(launcher.getWindow().getDecorView(), "Inbox");
        assertEquals("app.inbox.MessageListFragment", nextStarted(launcher).getStringExtra("clazz"));
    }

    /**
     * Fills in both fields and submits. It waits until the screen finishes (success) or shows its
     * message (failure), then returns the result intent, which may be null on failure.
     */
    static Intent logIn(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button).performClick();
        await(() -> login.isFinishing() || login.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        return shadowOf(login).getResultIntent();
    }

    @Test
    public void loginRefusesAWrongPasswordAndEmptyFields() throws Exception {
        Login login = (Login) open(Login.newIntent(launcher).putExtra("eventid", "1001"));
        logIn(login, "ana@example.org", "wrong");
        TextView message = login.findViewById(R.id.message);
        assertEquals("The password is wrong.", message.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(UserSession.isLoggedIn(login));

        // An empty password replaces the earlier message with the one for empty fields.
        logIn(login, "ana@example.org", "");
        assertEquals("Please fill in all fields.", message.getText().toString());
        assertFalse(login.isFinishing());

        // Opened directly rather than through the gate, a successful login starts a new screen
        // that carries the event id.
        Intent restart = nextStartedAfter(login, "ana@example.org", "summit-ana");
        assertEquals("1001", restart.getStringExtra("eventid"));
    }

    private static Intent nextStartedAfter(Login login, String email, String password) {
        logIn(login, email, password);
        return nextStarted(login);
    }
}
