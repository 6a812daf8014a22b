/*
 * Robolectric test of the contact detail screen for 702, with a login run before the app starts.
 * The registrant download task runs first so the screen has the contact's data. The test then
 * checks the name, role, note label and interests, and saves a note three times through saveNote.
 * Each note goes to both the fake backend's notes list and the local note table, and saving an
 * empty text removes it from both. Last, it follows the chat icon to the conversation screen.
 */
package app.avatar;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.AppTest;
import app.networking.ContactManager;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** A contact's detail: who they are, their interests, chat, and the user's private note on them. */
public class ContactDetailTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    /**
     * Reads a view's text by id; the cast fails if the view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types the text into the note field and then presses menu item 777, which the test relies on
     * as the save action.
     */
    private static void saveNote(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.editText_note)).setText(text);
        shadowOf(detail).clickMenuItem(777);
    }

    @Test
    public void theDetailShowsTheContactAndKeepsTheNoteOnTheBackend() throws Exception {
        new ContactManager(TCApplication.getInstance()).executeTask("TASK_DOWNLOAD_REGISTRANT", null);
        Activity detail = screen("app.avatar.ContactDetailFragment", "id", "702", "email", "ben@example.org");
        assertEquals("Ben Okafor", text(detail, R.id.tv_contact_name));
        assertEquals("Analyst at Okafor & Co", text(detail, R.id.tv_contact_function));
        assertEquals("My notes", text(detail, R.id.tv_note));
        assertEquals(Arrays.asList("Robotics"), texts(detail.findViewById(R.id.linearLayoutAddInterest), android.view.View.NO_ID));

        // computeIfAbsent returns the list the fake backend itself holds, so the awaits below see
        // later writes without looking it up again.
        List<Map<String, String>> notes = backend.data().computeIfAbsent("notes", t -> new java.util.ArrayList<>());
        saveNote(detail, "Met at the keynote");
        await(() -> notes.size() == 1 && "Met at the keynote".equals(notes.get(0).get("message")));
        // A second save replaces the note instead of adding one: the backend list stays at one
        // entry, now with the new message, and the local note for 702 holds the same text.
        saveNote(detail, "Send the slides");
        await(() -> notes.size() == 1 && "Send the slides".equals(notes.get(0).get("message")));
        assertEquals("Send the slides", Database.firstRow("note", "typeid = ?", "702").get("text"));
        // An empty note is deleted, not stored as empty text: both the backend list and the local
        // rows for 702 drop to zero.
        saveNote(detail, "");
        await(notes::isEmpty);
        await(() -> Database.count("note", "typeid", "702") == 0);

        detail.findViewById(R.id.image_view_chat).performClick();
        assertEquals("app.inbox2.ConversationFragment", nextStarted(detail).getStringExtra("clazz"));
    }
}
