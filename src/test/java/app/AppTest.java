package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import session.UserSession;

import static org.robolectric.Shadows.shadowOf;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;

/** Tests that start at the event's launcher, with the backend stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Activity launcher;

    /** Runs before the app starts. */
    protected void beforeStart() throws Exception {
    }

    /** Keeps Ana, a registered attendee, logged in. */
    protected static void logInAsAna() throws Exception {
        UserSession.saveUser(TCApplication.getInstance(), new JSONObject().put("id", "701").put("email", "ana@example.org").put("passhash", Backend.hash("summit-ana")));
    }

    @Before
    public void startAtLauncher() throws Exception {
        // FileProvider keeps the storage roots of the first test's sandbox for the whole JVM
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        backend = startBackend();
        beforeStart();
        launcher = open(nextStarted(splash()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Taps the launcher's tile and opens the screen that it starts. */
    protected Activity tile(String title) {
        StartTest.click(launcher.getWindow().getDecorView(), title);
        return screen(nextStarted(launcher));
    }

    /** Opens the screen (a fragment class) in the generic host, with the extras. */
    protected static Activity screen(String clazz, String... extras) {
        Intent intent = new Intent(TCApplication.getInstance(), TCActivity.class).putExtra("clazz", clazz);
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return screen(intent);
    }

    protected static Activity screen(Intent intent) {
        Activity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
