/*
 * Opens leaderboard screens through the AppTest helpers with a user logged in before start, and
 * checks their texts against backend data. One test reads the static info texts. Another opens
 * user 702's detail, waits for the name, checks initials, job line and rows, then files a report
 * through the dialog and expects it in the backend's reports table. A third checks that one's own
 * detail has no rows, and that a guest can still open another user.
 */
package leaderboard;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.AppTest;
import app.StartTest;
import session.UserSession;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.texts;

/** The leaderboard's info texts and a user's detail, which anyone but oneself can be reported from. */
public class LeaderboardTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        // Runs before the first screen starts, so every screen here opens logged in until the
        // guest case clears the session itself.
        logInAsAna();
    }

    @Test
    public void theInfoScreenExplainsThePoints() {
        View info = screen("leaderboard.LeaderboardInfoFragment").getWindow().getDecorView();
        assertEquals(Arrays.asList("How points work"), texts(info, R.id.tv_points));
        assertEquals(Arrays.asList("Each visit and scan earns points."), texts(info, R.id.tv_desc));
    }

    @Test
    public void aUserShowsWithInitialsAndDetailsAndCanBeReported() {
        // Extras are given as key-value pairs after the fragment class name.
        Activity detail = screen("leaderboard.UserDetailFragment", "id", "702");
        View root = detail.getWindow().getDecorView();
        // The name may arrive after the screen starts, so the test waits for it before reading the
        // other fields.
        await(() -> texts(root, R.id.tv_name).equals(Arrays.asList("Ben Okafor")));
        assertEquals(Arrays.asList("BO"), texts(root, R.id.tv_initial));
        assertEquals(Arrays.asList("Analyst, Okafor & Co"), texts(root, R.id.tv_detail));
        // Rows are checked in order: the country, then the report action.
        assertEquals(Arrays.asList("Nigeria", "Report this user"), texts(root.findViewById(R.id.container), R.id.text));

        StartTest.click(root, "Report this user");
        // The dialog may show only after the main looper runs, hence the wait and the idle before
        // the cast.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reason field is found by walking the dialog's views, not by an id.
        input(dialog.getWindow().getDecorView()).setText("Spam");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reports table exists only after the first report reaches the backend, so its
        // appearance is the signal to read row 0.
        await(() -> backend.data().containsKey("reports"));
        assertEquals("702", backend.data().get("reports").get(0).get("id"));
        assertEquals("Spam", backend.data().get("reports").get(0).get("reason"));
    }

    @Test
    public void oneselfCannotBeReportedAndAGuestSeesTheUser() {
        View root = screen("leaderboard.UserDetailFragment", "id", "701").getWindow().getDecorView();
        await(() -> texts(root, R.id.tv_name).equals(Arrays.asList("Ana Silva")));
        // On one's own detail, the container has no row with a text, so the report action is
        // absent too.
        assertEquals(Arrays.asList(), texts(root.findViewById(R.id.container), R.id.text));

        // Clears the stored user through the launcher activity, so the next screen opens as a
        // guest.
        UserSession.clearUser(launcher);
        View guest = screen("leaderboard.UserDetailFragment", "id", "702").getWindow().getDecorView();
        await(() -> texts(guest, R.id.tv_name).equals(Arrays.asList("Ben Okafor")));
    }

    /**
     * Depth-first search for the first EditText, view itself included; null if there is none.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
