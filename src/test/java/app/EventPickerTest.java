/*
 * Checks the event picker that the splash shows when the "multi_event" preference is set. It
 * covers the picker's sections and the events it leaves out. It also covers opening a picked event
 * through its own splash into its launcher, and an event id argument that skips the list. The
 * backend runs for each test.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;
import static start.Start.texts;

/** An app of several events starts with their picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventPickerTest {
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = startBackend();
        // commit() writes the flag synchronously, so the splash in each test already sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("multi_event", true).commit();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void pickerListsTheEventsBySectionAndOpensThePickedOne() throws Exception {
        Activity picker = splash();
        // The list loads asynchronously, and its first title shows that it has filled.
        await(() -> !texts(picker.getWindow().getDecorView(), R.id.title).isEmpty());
        // Sections by date: current, permanent, future, past; the event that is not accessible is left out.
        assertEquals(Arrays.asList("Research Summit", "Member Community", "Spring Forum", "Autumn Workshop"),
                texts(picker.getWindow().getDecorView(), R.id.title));
        // The subtitle of the first row carries the venue.
        assertEquals("Congress Center", texts(picker.getWindow().getDecorView(), R.id.subtitle).get(0));

        StartTest.click(picker.getWindow().getDecorView(), "Spring Forum");
        Intent splash = nextStarted(picker);
        assertEquals(TCActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("1003", splash.getStringExtra("eventid"));
        // The picked event's splash starts its launcher, which shows only that event's tiles.
        Activity launcher = open(nextStarted(open(splash)));
        assertEquals(Arrays.asList("Agenda", "Speakers"), texts(launcher.getWindow().getDecorView(), R.id.text));
        // The app is the latest version, so neither list offers an update.
        assertEquals(android.view.View.GONE, launcher.findViewById(R.id.linear_update_box).getVisibility());
        assertEquals(android.view.View.GONE, picker.findViewById(R.id.linear_update_box).getVisibility());
    }

    @Test
    public void anEventIdArgumentOpensThatEvent() {
        // Hosting the picker fragment with an eventid extra starts that event right away instead
        // of listing events.
        Intent direct = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class).putExtra("clazz", "app.launcher.EventsFragment").putExtra("eventid", "1004");
        Activity host = org.robolectric.Robolectric.buildActivity(TCActivity.class, direct).setup().get();
        assertEquals("1004", nextStarted(host).getStringExtra("eventid"));
    }
}
