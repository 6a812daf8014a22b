/*
 * Robolectric tests of polls and event rating. These cover the poll list with each poll's state,
 * voting and its confirmation, results as a pie or as bars, and the once-only rating with its
 * review detail. A fixed Android ID and a logged-in user are set before the app starts, so votes
 * and ratings carry a known device and user. Tests remove or change backend rows first and then
 * read the results back, both from the UI and from the backend's stored data. `idle` runs queued
 * main-thread work, which dialogs need before their buttons can be clicked.
 */
package app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.voting.PieChartView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** Polls: the list, voting, live results; rating and reviews of the event. */
@Config(qualifiers = "h1200dp")
public class PollsTest extends AppTest {
    /**
     * The Android ID is set before start, so each vote is stored with `device-a` as its `udid` and
     * the test can find it in the backend.
     */
    @Override
    protected void beforeStart() throws Exception {
        Settings.Secure.putString(TCApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        logInAsAna();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the Polls tile and waits until both polls are listed, so callers can read rows at
     * once.
     */
    private Activity polls() throws Exception {
        Activity polls = tile("Polls");
        await(() -> texts(polls.getWindow().getDecorView(), R.id.tv_poll_title).size() == 2);
        return polls;
    }

    @Test
    public void listShowsEachPollsStateAndVotingGoesToTheResults() throws Exception {
        // The open poll has no votes yet: it is listed and takes the first.
        backend.data().get("votes").removeIf(v -> "301".equals(v.get("votingpollid")));
        // With the open poll's votes removed above, this device has not voted yet, which is why
        // its button reads "Vote".
        Activity polls = polls();
        View root = polls.getWindow().getDecorView();
        assertEquals(Arrays.asList("Which session did you like best?", "Last year's survey"), texts(root, R.id.tv_poll_title));
        assertEquals(Arrays.asList("Open", "Closed"), texts(root, R.id.tv_poll_status));
        List<String> buttons = texts(root, R.id.button_vote_now_or_view_result);
        // The button text follows each poll's state: "Vote" for the open poll and "View results"
        // for the closed one.
        assertEquals(Arrays.asList("Vote", "View results"), buttons);

        StartTest.click(root, "Vote");
        Intent vote = nextStarted(polls);
        assertEquals("app.polls.PollQuestionFragment", vote.getStringExtra("clazz"));
        Activity question = screen(vote);
        await(() -> texts(question.getWindow().getDecorView(), R.id.text_view_option).size() == 2);
        assertEquals("Best session?", texts(question.getWindow().getDecorView(), R.id.tv_poll_question).get(0));

        // Voting with no option chosen sends nothing, so no vote from this device reaches the
        // backend.
        question.findViewById(R.id.button_vote).performClick();
        idle();
        assertTrue(backend.data().get("votes").stream().noneMatch(v -> "device-a".equals(v.get("udid"))));

        StartTest.click(question.getWindow().getDecorView(), "Keynote");
        question.findViewById(R.id.button_vote).performClick();
        // After choosing "Keynote", the stored vote carries answer id 30111.
        await(() -> backend.data().get("votes").stream().anyMatch(v -> "device-a".equals(v.get("udid")) && "30111".equals(v.get("votingpollquestionanswerid"))));
        // The confirmation dialog appears asynchronously. Idling lets it finish building before
        // its positive button is clicked.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent results = nextStarted(question);
        assertEquals("app.polls.PollAnswerFragment", results.getStringExtra("clazz"));
        // Confirming opens the results screen and closes the question screen.
        assertTrue(question.isFinishing());
    }

    @Test
    public void resultsShowEachOptionsShareAsBarsOrPie() throws Exception {
        Activity polls = polls();
        RecyclerView list = polls.findViewById(R.id.recycle_view_polls);
        // Row 1 is the closed poll, so its button opens the results straight away.
        list.getChildAt(1).findViewById(R.id.button_vote_now_or_view_result).performClick();
        Activity pie = screen(nextStarted(polls));
        await(() -> texts(pie.getWindow().getDecorView(), R.id.tv_poll_question_votes).contains("3 votes"));
        PieChartView chart = pie.findViewById(R.id.pie_chart_view);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // The pie shows one slice for each of the two options.
        assertEquals(2, chart.getData().size());

        // The chart type is changed to `bar` on the backend, then the results are opened again
        // with the poll taken from the list.
        Map<String, String> poll = backend.row("votingpolls", "id", "301");
        poll.put("charttype", "bar");
        Intent intent = new Intent(launcher, com.melvovio.app.TCActivity.class).putExtra("clazz", "app.polls.PollAnswerFragment").putExtra("pollid", "301");
        Activity bars = screen(nextStartedResults(polls, intent));
        await(() -> texts(bars.getWindow().getDecorView(), R.id.text_view_percentage).size() == 2);
        // The two options' shares: all votes fell on the second option, giving 0% and 100%.
        assertEquals(Arrays.asList("0%", "100%"), texts(bars.getWindow().getDecorView(), R.id.text_view_percentage));
    }

    /** The results screen of the first poll, with the poll as the list hands it on. */
    private static Intent nextStartedResults(Activity polls, Intent fallback) {
        RecyclerView list = polls.findViewById(R.id.recycle_view_polls);
        // The list row stores its poll object as the button's tag. It is added to the fallback
        // intent as a `Parcelable`, and that same intent is returned.
        Object poll = list.getChildAt(0).findViewById(R.id.button_vote_now_or_view_result).getTag();
        return fallback.putExtra("poll", (android.os.Parcelable) poll);
    }

    @Test
    public void ratingIsSentOnceAndTheResultsCountIt() throws Exception {
        Activity folder = tile("Practical info");
        // Reviews sits inside the Practical info folder, and tapping it starts the rating screen.
        StartTest.click(folder.getWindow().getDecorView(), "Reviews");
        Intent rate = nextStarted(folder);
        Activity rating = screen(rate);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        ((EditText) rating.findViewById(R.id.et_review)).setText("Loved it");
        // The rating is sent through the screen's options item with this id.
        shadowOf(rating).clickMenuItem(Menu.FIRST + 776);
        // The progress dialog shows while the rating is sent; the answer comes after it.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Idling lets the answer dialog finish building before its positive button opens the
        // review detail.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent detail = nextStarted(rating);
        assertEquals("app.rating.RatingReviewDetailFragment", detail.getStringExtra("clazz"));

        // A second rating from the same screen intent is refused with a toast, so a rating is sent
        // only once.
        Activity again = screen(rate);
        ((RatingBar) again.findViewById(R.id.ratingBar)).setRating(3);
        shadowOf(again).clickMenuItem(Menu.FIRST + 776);
        await(() -> "You rated this already.".equals(ShadowToast.getTextOfLatestToast()));

        Activity results = screen(detail);
        await(() -> texts(results.getWindow().getDecorView(), R.id.tv_rating).contains("4.5"));
        // One five-star rating is counted, the accepted one. The new review is listed together
        // with the one already stored.
        assertEquals("1", texts(results.getWindow().getDecorView(), R.id.tv_total_rating_5).get(0));
        await(() -> texts(results.getWindow().getDecorView(), R.id.tv_review).containsAll(Arrays.asList("Loved it", "Great talks.")));
    }
}
