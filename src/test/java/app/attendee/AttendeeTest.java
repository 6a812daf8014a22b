/*
 * Robolectric tests of the attendee profile screen, with a login run before the app starts. The
 * first test opens profile 702 and checks its header and detail rows. It then follows the email,
 * meeting, favourite and menu actions, reading each intent the screen starts and waiting on the
 * fake backend and local database for the favourite to sync. The second test opens profile 701,
 * which it treats as the logged-in user's own, and checks that the contact, meeting and message
 * rows are left out.
 */
package app.attendee;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.AppTest;
import app.StartTest;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** The attendee profile: the attendee with a row for each way to reach them, meeting and favourite. */
public class AttendeeTest extends AppTest {
    /**
     * The login has to be in place before the app starts, because the own-profile test depends on
     * the screen knowing who is viewing.
     */
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    @Test
    public void anAttendeeShowsTheRowsTheirDetailsAllowAndTheyAct() {
        Activity profile = screen("app.attendee.AttendeeDetailFragment", "id", "702");
        View root = profile.getWindow().getDecorView();
        assertEquals(Arrays.asList("Ben Okafor"), texts(root, R.id.name));
        assertEquals(Arrays.asList("Analyst, Okafor & Co"), texts(root, R.id.sub));
        assertEquals(Arrays.asList("BO"), texts(root, R.id.initial));
        // Only the container's rows are read, so the name, sub and initial header texts are not
        // counted; containsAll ignores row order and any extra rows.
        List<String> rows = texts(root.findViewById(R.id.container), R.id.text);
        assertTrue(rows.containsAll(Arrays.asList("Works on pricing.", "ben@example.org", "+31 10 1234", "Nigeria", "Add to contacts",
                "Dock 4, Lagos", "Meet", "Send a message", "Add to favourites", "Facebook", "pricing-notes.txt")));

        StartTest.click(root, "ben@example.org");
        assertEquals("mailto:ben@example.org", nextStarted(profile).getData().toString());
        StartTest.click(root, "Meet");
        Intent meeting = nextStarted(profile);
        assertEquals("app.meeting.AddMeetingFragment", meeting.getStringExtra("clazz"));
        assertEquals("702", meeting.getStringExtra("attendeeid"));

        // The row's label changes in place. The first await waits for the backend's personal table
        // to hold two rows, and the second waits for the local row of 702 to carry synced "1".
        StartTest.click(root, "Add to favourites");
        assertTrue(texts(root, R.id.text).contains("Remove from favourites"));
        await(() -> backend.data().get("personal").size() == 2);
        await(() -> "1".equals(Database.getFirst("personal", "tableid", "702").get("synced")));

        // Menu item 5346 starts a chooser whose wrapped intent carries the attendee's name as its
        // text.
        shadowOf(profile).clickMenuItem(5346);
        assertEquals("Ben Okafor", nextStarted(profile).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void oneselfGetsNoContactMeetingOrMessageRows() {
        View root = screen("app.attendee.AttendeeDetailFragment", "id", "701").getWindow().getDecorView();
        List<String> rows = texts(root.findViewById(R.id.container), R.id.text);
        assertFalse(rows.contains("Add to contacts"));
        assertFalse(rows.contains("Meet"));
        assertFalse(rows.contains("Send a message"));
    }
}
