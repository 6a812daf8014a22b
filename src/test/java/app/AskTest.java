/*
 * Exercises the ask-a-question flow from the launcher's "Ask" tile while logged in as the test
 * registrant. It covers the sessions offered in the first tab and their search filter, and sending
 * a question from a session's screen. It also covers the empty state when nothing accepts
 * questions, forwarding a speaker argument, and a speaker answering a listed question. Each test
 * starts from a launcher opened by AppTest, and ask() opens the tile and waits until its session
 * list has loaded.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** Ask a question: the sessions and speakers to ask, the question tabs, a speaker's answer. */
@Config(qualifiers = "h1000dp")
public class AskTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        // The session is saved before the splash runs, so the launcher opens as this user, whose
        // id is 701.
        logInAsAna();
    }

    private Activity ask() throws Exception {
        Activity ask = tile("Ask");
        // The list fills asynchronously; the fixture offers two sessions to ask, so two rows mean
        // it has loaded.
        await(() -> texts(ask.getWindow().getDecorView(), R.id.text).size() == 2);
        return ask;
    }

    @Test
    public void sessionsToAskAreListedInTheTabsAndOpenTheirQuestionScreen() throws Exception {
        Activity ask = ask();
        ViewPager pager = ask.findViewById(R.id.pager);
        assertEquals("Ask", pager.getAdapter().getPageTitle(0));
        assertEquals("Questions", pager.getAdapter().getPageTitle(1));
        assertEquals(Arrays.asList("Opening keynote", "Data panel"), texts(ask.getWindow().getDecorView(), R.id.text));
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                shadowOf(ask).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("panel", true);
        // setQuery(.., true) submits the query, and idling the main looper applies the filter
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Data panel"), texts(ask.getWindow().getDecorView(), R.id.text));
        StartTest.click(ask.getWindow().getDecorView(), "Data panel");
        Intent session = nextStarted(ask);
        // The tapped row starts that session's question screen with the session's id.
        assertEquals("402", session.getStringExtra("sessionid"));

        // The session's question screen refuses an empty question, then sends one.
        Activity question = screen(session);
        View root = question.getWindow().getDecorView();
        assertEquals(Arrays.asList("Data panel"), texts(root, R.id.tv_question_to));
        // Clicking menu item 9012 while the field is empty is refused with a snackbar.
        shadowOf(question).clickMenuItem(9012);
        await(() -> texts(root, R.id.snackbar_text).contains("Please enter a question."));
        ((EditText) question.findViewById(R.id.edit_text_question)).setText("Which data sets?");
        ((android.widget.CheckBox) question.findViewById(R.id.check_anonymous)).setChecked(true);
        shadowOf(question).clickMenuItem(9012);
        await(question::isFinishing);
        // The stored row carries the session id, the logged-in user's name as the asker, and "1"
        // for the checked anonymous box.
        java.util.Map<String, String> asked = backend.row("question", "question_description", "Which data sets?");
        assertEquals("402", asked.get("question_sessionid"));
        assertEquals("Ana Silva", asked.get("question_askedbyname"));
        assertEquals("1", asked.get("question_anonymous"));

        // Reopening the tile reloads the lists, so the second tab now shows the sent question
        // first.
        Activity again = ask();
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the pager's second child being the questions page once it is the current item.
        ListView questions = (ListView) ((ViewPager) again.findViewById(R.id.pager)).getChildAt(1);
        assertEquals("Which data sets?", questions.getAdapter().getItem(0));
    }

    @Test
    public void withNothingToAskItSaysSoAndASpeakerArgumentOpensThatSpeaker() throws Exception {
        backend.row("questionsettings", "eventid", "1001").put("disableaskaquestionforspeakers", "1");
        // With speakers disabled and Q&A off for both sessions, nothing is left to ask.
        for (String id : new String[]{"401", "402"}) backend.row("sessions", "id", id).put("allowQandA", "0");
        // A fresh splash and launcher pick up the changed backend rows.
        Activity empty = screen(nextStarted(start.Start.splash()));
        StartTest.click(empty.getWindow().getDecorView(), "Ask");
        Activity ask = screen(nextStarted(empty));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.tv_content_not_available).getVisibility());

        // A speakerid extra makes the tab screen forward to that speaker and finish.
        Activity speaker = screen("app.askaquestion.TabsFragment", "eventid", "1001", "moduletypeid", "102", "speakerid", "501", "speakername", "Ana Silva");
        assertEquals("501", nextStarted(speaker).getStringExtra("speakerid"));
        assertTrue(speaker.isFinishing());
    }

    @Test
    public void theSpeakerAnswersAfterAFailedTryWithTheNewAnswer() throws Exception {
        Activity ask = ask();
        ((ViewPager) ask.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView questions = (ListView) ((ViewPager) ask.findViewById(R.id.pager)).getChildAt(1);
        assertEquals("Will the slides be shared?", questions.getAdapter().getItem(0));
        questions.performItemClick(questions.getChildAt(0), 0, 0);
        Intent open = nextStarted(ask);
        // The listed question opens in the speaker role, where it can be answered.
        assertEquals("speaker", open.getStringExtra("registrant_role"));
        Activity answer = screen(open);
        assertEquals(Arrays.asList("Will the slides be shared?"), texts(answer.getWindow().getDecorView(), R.id.tv_question_to_speaker));

        // Opened from a notification, the question is refreshed from the backend first.
        backend.row("question", "id", "601").put("question_description", "Slides, please?");
        Activity pushed;
        // The backend's monitor is held until screen() has returned, so the refresh can only
        // complete afterwards, at the await below.
        synchronized (backend) {
            // The refresh waits for the backend until the screen is up with its menu, as on a slow network.
            pushed = screen(new Intent(open).putExtra("FROM_NOIFICATION", true));
        }
        await(() -> texts(pushed.getWindow().getDecorView(), R.id.tv_question_to_speaker).contains("Slides, please?"));
        // The answer field stays usable after the refreshed question arrives.
        assertTrue(pushed.findViewById(R.id.edit_text_answer).isEnabled());

        // Clicking 9012 on the first screen with no answer typed leaves the question unanswered.
        shadowOf(answer).clickMenuItem(9012);
        assertEquals("0", backend.row("question", "id", "601").get("question_isanswered"));

        // Speaker 501 now belongs to registrant 702, not the logged-in 701, so the answer is
        // rejected.
        backend.row("speakers", "id", "501").put("registrantid", "702");
        ((EditText) answer.findViewById(R.id.edit_text_answer)).setText("First try");
        shadowOf(answer).clickMenuItem(9012);
        await(() -> texts(answer.getWindow().getDecorView(), R.id.snackbar_text).contains("Only the speaker can answer."));
        // The refused screen stays open, and the test reuses it for the second try.
        assertFalse(answer.isFinishing());

        // Giving speaker 501 back to registrant 701 lets the same screen's answer be accepted.
        backend.row("speakers", "id", "501").put("registrantid", "701");
        ((EditText) answer.findViewById(R.id.edit_text_answer)).setText("Second try");
        shadowOf(answer).clickMenuItem(9012);
        await(answer::isFinishing);
        assertEquals("Second try", backend.row("question", "id", "601").get("question_answer"));
        assertEquals("1", backend.row("question", "id", "601").get("question_isanswered"));
    }
}
