/*
 * Exercises meeting requests with a user signed in before start: the add form's checks and save,
 * the decline screen, and the invitee list with its attendee picker. Helpers find a backend
 * session row by name, find the form fragment among the activity's fragments, and set a day and
 * time through the two picker dialogs in turn. Results that Robolectric would route by intent are
 * passed back with explicit request codes. Saves are awaited through the screen finishing before
 * the backend and the local Database are checked.
 */
package app.meeting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import app.AppTest;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** Meeting requests: a new one with its checks, sent to its invitees; declining one. */
public class MeetingTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    private Map<String, String> backendSession(String name) {
        // A linear scan returns the first backend session with that name, or null, so a missing
        // session fails the caller with a NullPointerException.
        for (Map<String, String> row : backend.data().get("sessions")) if (name.equals(row.get("name"))) return row;
        return null;
    }

    private static AddMeetingFragment form(Activity screen) {
        // Walks all attached fragments rather than looking up a container id, and returns the
        // first AddMeetingFragment or null.
        for (Object fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddMeetingFragment) return (AddMeetingFragment) fragment;
        }
        return null;
    }

    /** Picks the row's day (15 January 2030) and time through its two dialogs. */
    private static void pick(Activity screen, int row, int hour, int minute) {
        // The click opens the date dialog; the time dialog exists as the latest dialog only after
        // the date's positive button and an idle of the main looper.
        screen.findViewById(row).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes zero-based months, so month 0 is the first month of the year.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anIncompleteOrBackwardsRequestIsRefusedAndACompleteOneReachesTheInvitees() {
        // Opened with attendeeid 702, the form starts with that one invitee, so the count reads 1.
        Activity screen = screen("app.meeting.AddMeetingFragment", "eventid", "1001", "attendeeid", "702");
        AddMeetingFragment meeting = form(screen);
        assertEquals(Arrays.asList("1"), texts(screen.getWindow().getDecorView(), R.id.inviteescount));

        // Menu item 18987 submits the form; with the title and location empty it only shows the
        // toast and stays open.
        shadowOf(screen).clickMenuItem(18987);
        assertEquals("Please fill in title, location and invitees.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.title)).setText("Pricing");
        ((EditText) screen.findViewById(R.id.location)).setText("Room 2");
        // The end is set one hour before the start directly on the fragment's calendars, bypassing
        // the dialogs, to reach the order check.
        meeting.endCalendar.setTimeInMillis(meeting.startCalendar.getTimeInMillis());
        meeting.endCalendar.add(Calendar.HOUR_OF_DAY, -1);
        shadowOf(screen).clickMenuItem(18987);
        assertEquals("The end is before the start.", ShadowToast.getTextOfLatestToast());

        // Picking through the dialogs puts both calendars on the same day, 10:00 to 11:15, which
        // passes the order check.
        pick(screen, R.id.start, 10, 0);
        pick(screen, R.id.end, 11, 15);
        assertTrue(texts(screen.getWindow().getDecorView(), R.id.starttime).get(0).contains("10:00"));
        assertTrue(texts(screen.getWindow().getDecorView(), R.id.endtime).get(0).contains("11:15"));
        shadowOf(screen).clickMenuItem(18987);
        // The save is asynchronous, and the screen finishing marks its end.
        await(screen::isFinishing);
        // The backend holds the start as text in year-month-day hour:minute:second form, carrying
        // the picked 10:00.
        assertEquals("2030-01-15 10:00:00", backendSession("Pricing").get("startdate"));
        String sessionId = backendSession("Pricing").get("id");
        assertEquals("Room 2", backendSession("Pricing").get("location"));
        // The agenda update brought the meeting and both program rows home.
        assertEquals(2, Database.count("persprog", "sessionid", sessionId));
        // The local session row is flagged with meeting set to 1.
        assertEquals("1", Database.getFirst("sessions", "id", sessionId).get("meeting"));
    }

    @Test
    public void aDeclineWithItsCommentMarksTheInvitationDeclined() {
        Activity screen = screen("app.meeting.DeclineMeetingFragment", "id", "404");
        View root = screen.getWindow().getDecorView();
        // The intro names the person to whom the decline is explained, taken from the meeting's
        // owner row.
        assertEquals(Arrays.asList("Tell Cara Lindqvist why you decline."), texts(root, R.id.declinemeetingintro));
        ((EditText) screen.findViewById(R.id.edComment)).setText("Clash");
        screen.findViewById(R.id.decline).performClick();
        await(screen::isFinishing);
        // Declining writes the status and the comment to both the backend and the local row pp5,
        // while pp4 stays accepted, so only pp5 changes.
        assertEquals("declined", backend.row("persprog", "id", "pp5").get("meetingstatus"));
        assertEquals("Clash", backend.row("persprog", "id", "pp5").get("comment"));
        assertEquals("declined", Database.getFirst("persprog", "id", "pp5").get("meetingstatus"));
        assertTrue(backend.row("persprog", "id", "pp4").get("meetingstatus").equals("accepted"));

        // An owner without an attendee: the intro hides.
        android.content.ContentValues noAttendee = new android.content.ContentValues();
        // Clearing attendeeid locally on every owner row and reopening the screen shows the intro
        // is hidden when no owner attendee can be named.
        noAttendee.putNull("attendeeid");
        Database.update("persprog", noAttendee, "meetingrole = 'owner'");
        View other = screen("app.meeting.DeclineMeetingFragment", "id", "404").getWindow().getDecorView();
        assertEquals(View.GONE, other.findViewById(R.id.declinemeetingintro).getVisibility());
    }

    @Test
    public void pickedAttendeesComeBackToTheRequestAsItsInviteeList() {
        Activity request = screen("app.meeting.AddMeetingFragment", "eventid", "1001");
        request.findViewById(R.id.invitees).performClick();
        Intent listIntent = nextStarted(request);
        Activity list = screen(listIntent);
        // Without invitees the list opens the picker at once; it leaves out the user.
        Intent pickerIntent = nextStarted(list);
        Activity picker = screen(pickerIntent);
        assertEquals(Arrays.asList("Ben Okafor", "Cara Lindqvist"), texts(picker.getWindow().getDecorView(), R.id.text));
        ListView rows = picker.findViewById(android.R.id.list);
        // The row at position 1 is picked, and menu item 584 confirms and finishes the picker with
        // its result.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(picker).clickMenuItem(584);
        assertTrue(picker.isFinishing());
        // Both screens are TCActivity intents, which Robolectric's receiveResult can't tell apart: the codes are given.
        shadowOf(list).callOnActivityResult(786, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Idling the main looper lets the list rebuild its rows from the returned result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Cara Lindqvist"), texts(list.getWindow().getDecorView(), R.id.title));

        // Going back sets the list's result, which is passed to the request with code 17887; its
        // invitees extra carries the picked id as the text 703.
        list.onBackPressed();
        shadowOf(request).callOnActivityResult(17887, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(Arrays.asList("1"), texts(request.getWindow().getDecorView(), R.id.inviteescount));
        assertEquals("703", shadowOf(list).getResultIntent().getStringExtra("invitees"));
    }
}
