/*
 * Drives the chat screens in a Robolectric-hosted app whose user is signed in before start, and
 * checks what the views show against the fake backend's tables and the local Database. list()
 * opens the conversation list and waits for its two rows, and conversation(id) goes through list()
 * before it opens a single conversation. viewTypes and lastMessage read back what the adapter
 * lists and what the backend stored. Each test acts on views, menu items or fragment callbacks and
 * then awaits the result, because loads, sends and uploads finish after the triggering call
 * returns.
 */
package app.inbox2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.Navigator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.AppTest;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** Chat: the conversation list, a conversation, leaving it, and starting one with picked registrants. */
public class ChatTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        // Every check in this class treats registrant 701 as the user, as the sender and readby
        // assertions show, so the login runs before the app starts.
        logInAsAna();
    }

    /**
     * The fragment in the content box is cast to whatever type the caller assigns it to; the cast
     * is unchecked, so a wrong target type fails with a ClassCastException at the caller's
     * assignment. The activity must be a TCActivity.
     */
    private static <T> T screenOf(Activity activity) {
        @SuppressWarnings("unchecked")
        T screen = (T) ((TCActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        return screen;
    }

    /** The conversation list, once it has loaded Ana's two conversations. */
    private Activity list() {
        Activity list = screen("app.inbox2.ConversationListFragment");
        // The wait is for exactly two title rows, the number of conversations the user has in the
        // backend data, so this count must change if that data changes.
        await(() -> texts(list.getWindow().getDecorView(), R.id.text).size() == 2);
        return list;
    }

    private Activity conversation(String id) {
        // The list is opened and awaited first, so the conversation screen starts only after both
        // conversations have appeared.
        list();
        return screen(new Intent(TCApplication.getInstance(), TCActivity.class).putExtra("clazz", Navigator.CONVERSATION).putExtra("id", id));
    }

    /**
     * Returns one integer view type per adapter position, in order; the tests compare these codes
     * rather than texts, so renumbering a type in the adapter breaks them.
     */
    private static List<Integer> viewTypes(Activity conversation) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) conversation.findViewById(R.id.messages)).getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    /**
     * Scans every backend message row and keeps the last match, so "last" means last in the
     * backend list's order, not the latest timestamp; returns null when the conversation has no
     * messages.
     */
    private Map<String, String> lastMessage(String conversationId) {
        Map<String, String> last = null;
        for (Map<String, String> message : backend.data().get("conversationmessage")) {
            if (message.get("conversationid").equals(conversationId)) last = message;
        }
        return last;
    }

    @Test
    public void theListShowsTheUsersConversationsAndATapOpensOne() throws Exception {
        Activity list = tile("Chat");
        View root = list.getWindow().getDecorView();
        await(() -> texts(root, R.id.text).size() == 2);
        // The one-on-one is titled by the other registrant; the organizer's conversation is left out.
        assertTrue(texts(root, R.id.text).containsAll(Arrays.asList("Ben Okafor", "Lab team")));
        assertTrue(texts(root, R.id.info).contains("Yes, front row."));
        ListView rows = list.findViewById(android.R.id.list);
        // Row order is not asserted, so the one-on-one's position is looked up and the other row
        // is reached as 1 - ben, which only works with exactly two rows.
        int ben = texts(root, R.id.text).indexOf("Ben Okafor");
        ViewGroup badges = rows.getChildAt(ben).findViewById(R.id.badges);
        // The one-on-one carries one badge reading 1, and the group row has no badge views at all,
        // not a badge reading 0.
        assertEquals("1", ((TextView) badges.getChildAt(0)).getText().toString());
        assertEquals(0, ((ViewGroup) rows.getChildAt(1 - ben).findViewById(R.id.badges)).getChildCount());

        // The expected id extra is 910 while the position and id passed here are the row index, so
        // the started intent takes the conversation id from the row's data.
        rows.performItemClick(rows.getChildAt(ben), ben, ben);
        Intent opened = nextStarted(list);
        assertEquals(Navigator.CONVERSATION, opened.getStringExtra("clazz"));
        assertEquals("910", opened.getStringExtra("id"));
    }

    @Test
    public void aConversationMarksTheFirstUnreadAndSendsText() throws Exception {
        Activity conversation = conversation("910");
        // Ana's message, the unread separator, Ben's unread answer.
        assertEquals(Arrays.asList(0, 10, 3), viewTypes(conversation));
        // Opening the conversation also reports the read: the backend message row with this
        // timestamp gains 701 in its readby field.
        await(() -> backend.row("conversationmessage", "timestamp", "1765970000").get("readby").contains("701"));

        ((EditText) conversation.findViewById(R.id.editText)).setText("See you there");
        conversation.findViewById(R.id.iv_send).performClick();
        // The wait ends only when three items remain and the separator type 10 is gone: 0, 10, 3
        // becomes 0, 3, 0 after the send, with the new message appended.
        await(() -> viewTypes(conversation).size() == 3 && !viewTypes(conversation).contains(10));
        assertEquals(Arrays.asList(0, 3, 0), viewTypes(conversation));
        assertTrue(texts(conversation.getWindow().getDecorView(), R.id.text).contains("See you there"));
        assertEquals("701", lastMessage("910").get("senderid"));
        // Sending clears the input field.
        assertEquals("", ((EditText) conversation.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void aPictureAndAnAttachmentAreSentAsMessages() throws Exception {
        Activity conversation = conversation("910");
        ConversationFragment screen = screenOf(conversation);
        File picture = new File(conversation.getCacheDir(), "picture.jpg");
        // The picture callback is called directly with a cache path the test never writes and a 4
        // by 4 bitmap, skipping the picker; the preview then becomes visible.
        screen.onPictureSelected(picture, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        await(() -> conversation.findViewById(R.id.img_preview).getVisibility() == View.VISIBLE);
        conversation.findViewById(R.id.iv_send).performClick();
        // The image upload finishes asynchronously, so the backend row's imageurl is awaited
        // before its upload path is checked.
        await(() -> lastMessage("910").get("imageurl") != null);
        assertTrue(lastMessage("910").get("imageurl").contains("/images/upload-"));
        // Item type 1 appears once the image message is listed, and by then the preview is hidden
        // again.
        await(() -> viewTypes(conversation).contains(1));
        assertEquals(View.GONE, conversation.findViewById(R.id.img_preview).getVisibility());

        // Request code 9 with a "path" extra is handled as a picked attachment: the path is sent
        // unchanged as messagepayload and listed as item type 2.
        screen.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("path", "/launcherId:1"));
        await(() -> "/launcherId:1".equals(lastMessage("910").get("messagepayload")));
        await(() -> viewTypes(conversation).contains(2));
    }

    @Test
    public void leavingAGroupRemovesItAndLeavesItsChannel() throws Exception {
        Activity conversation = conversation("911");
        // Opening the group subscribes to its realtime channel "conversation-911"; the check after
        // leaving expects that subscription to be gone.
        assertTrue(TCApplication.getPubNub().getSubscribedChannels().contains("conversation-911"));
        // Menu item 2 is the leave action on a group conversation, and the screen finishes once
        // leaving is done.
        shadowOf(conversation).clickMenuItem(2);
        await(conversation::isFinishing);
        // Leaving deletes the conversation and all of its messages locally; getRecord yields a
        // record without an id when no row matches.
        assertFalse(Database.getRecord("conversation", "id", "911").has("id"));
        assertEquals(0, Database.getCount("conversationmessage", "conversationid", "911"));
        assertFalse(TCApplication.getPubNub().getSubscribedChannels().contains("conversation-911"));
        // On the backend the user's participant row in 911 is kept and marked "left" rather than
        // removed.
        for (Map<String, String> participant : backend.data().get("conversationparticipant")) {
            if (participant.get("conversationid").equals("911") && participant.get("registrantid").equals("701")) {
                assertEquals("left", participant.get("status"));
            }
        }
        // A one-on-one can't be left.
        Activity oneOnOne = screen(new Intent(TCApplication.getInstance(), TCActivity.class).putExtra("clazz", Navigator.CONVERSATION).putExtra("id", "910"));
        // In the one-on-one the options menu has no item 2 at all.
        assertEquals(null, shadowOf(oneOnOne).getOptionsMenu().findItem(2));
    }

    @Test
    public void pickedRegistrantsStartAConversationAndTheSameOneOnOneIsReopened() throws Exception {
        Activity list = list();
        // Menu item 1 on the list starts the participant picker, which the test then opens from
        // the started intent.
        shadowOf(list).clickMenuItem(1);
        Intent newChat = nextStarted(list);
        Activity picker = screen(newChat);
        View root = picker.getWindow().getDecorView();
        // First the registrants of Ana's conversations by last name; a search asks the backend.
        assertEquals(Arrays.asList("Cara Lindqvist", "Ben Okafor"), texts(root, R.id.text));
        AddParticipantsFragment participants = screenOf(picker);
        // A query with no matches makes a dialog appear; the wait accepts any latest dialog.
        participants.onSearchQuery("nobody");
        await(() -> ShadowDialog.getLatestDialog() != null);
        // A partial last-name query narrows the rows to one registrant, and the wait compares the
        // whole list of texts.
        participants.onSearchQuery("lindq");
        await(() -> texts(root, R.id.text).equals(Arrays.asList("Cara Lindqvist")));
        ListView rows = picker.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Menu item 1 on the picker confirms the selection and sets a result whose registrant_ids
        // extra is an int array, with 703 first here.
        shadowOf(picker).clickMenuItem(1);
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(703, picked.getIntArrayExtra("registrant_ids")[0]);

        // The picker's result is handed to the list by hand; the list creates the conversation and
        // opens it titled with the other participant's name.
        shadowOf(list).receiveResult(newChat, Activity.RESULT_OK, picked);
        Intent opened = nextStarted(list);
        String id = opened.getStringExtra("id");
        assertEquals("Cara Lindqvist", opened.getStringExtra("title"));
        // The same local query runs twice to read rows 0 and 1, and the two participant ids must
        // match in that order: the user 701, then the picked 703.
        assertEquals(Arrays.asList("701", "703"), Arrays.asList(
                Database.getRecords("conversationparticipant", "conversationid", id, "registrantid").get(0).get("registrantid"),
                Database.getRecords("conversationparticipant", "conversationid", id, "registrantid").get(1).get("registrantid")));

        // Opening a chat with registrant 702 and null for the other arguments reopens the existing
        // one-on-one 910 instead of creating another.
        ChatLauncher.open(list, "702", null, null);
        assertEquals("910", nextStarted(list).getStringExtra("id"));
    }

    @Test
    public void theVideoCallLinkNamesTheConversationAndTheOtherParticipants() throws Exception {
        Activity conversation = conversation("910");
        conversation.findViewById(R.id.iv_video_call).performClick();
        // The video call button loads a URL into the application's video call web view; the test
        // parses the last loaded URL and checks its path and query.
        Uri call = Uri.parse(shadowOf(TCApplication.getInstance().getVideoCallWebView()).getLastLoadedUrl());
        assertEquals("/network/1001/videochat", call.getPath());
        assertEquals("en", call.getQueryParameter("lang"));
        // isGroupCall is 0 for a one-on-one, and recipients is a JSON array holding only the other
        // participant.
        assertEquals("0", call.getQueryParameter("isGroupCall"));
        assertEquals("910", call.getQueryParameter("converstionId"));
        assertEquals("[{\"recipientId\":\"\",\"recipientName\":\"Ben Okafor\"}]", call.getQueryParameter("recipients"));
        // The application's video call state becomes active after the click.
        assertTrue(TCApplication.getInstance().getVideoCallState().isActive());
    }
}
