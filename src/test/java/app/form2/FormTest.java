/*
 * Drives the form screens end to end under Robolectric: the feedback form opened from its tile,
 * and a workshop form opened straight from its class name with a linked object id. Fields are
 * found by the start of their label among the FormFieldViews of the current page. The type, choose
 * and click helpers run the main looper afterwards, so validation, paging and dialogs are settled
 * before an assertion. Results are read from the test backend's formsubmissions rows, whose
 * answers field holds a JSON array, and from the local offlinerequests table.
 */
package app.form2;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

/** Forms: pages with their fields, checks, branching, submit and confirmation, the offline queue. */
@Config(qualifiers = "h1200dp")
public class FormTest extends AppTest {
    private static void idle() {
        // Runs every task already due on the main looper; it does not advance the clock, so
        // delayed work stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View screenRoot(Activity form) {
        return form.findViewById(R.id.fl_form_screen);
    }

    /** The page's field whose label starts with the text. */
    private static FormFieldView field(Activity form, String label) {
        // The first match in depth-first order wins, so a label that is a prefix of two fields'
        // labels picks the earlier field.
        List<FormFieldView> fields = new ArrayList<>();
        collect(screenRoot(form), fields);
        for (FormFieldView field : fields) {
            TextView text = field.findViewById(R.id.tv_label);
            if (text != null && text.getText().toString().startsWith(label)) return field;
        }
        throw new AssertionError("no field " + label);
    }

    private static void collect(View view, List<FormFieldView> fields) {
        // The search does not go inside a FormFieldView, so views nested in a field are never
        // collected as fields of their own.
        if (view instanceof FormFieldView) fields.add((FormFieldView) view);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }

    /**
     * Idling after setText lets the page re-check its fields, and that is what enables Next in the
     * first test.
     */
    private static void type(Activity form, String label, String text) {
        ((EditText) field(form, label).findViewById(R.id.et_input)).setText(text);
        idle();
    }

    /** Ticks the option of a choice field (its row takes the tap). */
    private static void choose(Activity form, String option) {
        for (View value : views(screenRoot(form), R.id.tv_check_box_value)) {
            // Climbs from the value text to the nearest ancestor with a click listener, the row
            // that takes the tap; the climb runs for every value, not just the one clicked.
            View row = value;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            // The text must match exactly, and every row with that text is clicked.
            if (((TextView) value).getText().toString().equals(option)) row.performClick();
        }
        idle();
    }

    private static List<View> views(View view, int id) {
        List<View> found = new ArrayList<>();
        // The root itself is tested first, and matches come back in depth-first order.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), id));
        return found;
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static ListView listView(View view) {
        // Returns the first ListView depth-first, or null when there is none; the tests use it on
        // a dialog's window to reach the drop-down's options.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listView(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static List<String> message() {
        // Reads the message text of the latest dialog, so it must be called after that dialog was
        // created.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static void click(Activity form, int id) {
        form.findViewById(id).performClick();
        idle();
    }

    private Activity feedback() throws Exception {
        Activity form = tile("Feedback");
        // The loading placeholder turns GONE once the form is in place, so waiting on it keeps
        // lookups from running against an empty screen.
        await(() -> form.findViewById(R.id.iv_form_loading_place_holder).getVisibility() == View.GONE);
        return form;
    }

    private Activity workshopForm() {
        // Opened directly with linkedObjectId s1 rather than from a tile, so no login comes first.
        Activity form = screen("app.form2.FormFragment", "linkedObjectId", "s1");
        await(() -> form.findViewById(R.id.iv_form_loading_place_holder).getVisibility() == View.GONE);
        return form;
    }

    private List<Map<String, String>> submissions() {
        return backend.data().get("formsubmissions");
    }

    /** The first submission's answers by field id. */
    private Map<String, JSONObject> answers() throws Exception {
        Map<String, JSONObject> answers = new HashMap<>();
        // Answers are keyed by formfieldid; a later answer for the same field replaces an earlier
        // one.
        JSONArray sent = new JSONArray(submissions().get(0).get("answers"));
        for (int i = 0; i < sent.length(); i++) answers.put(sent.getJSONObject(i).getString("formfieldid"), sent.getJSONObject(i));
        return answers;
    }

    /** Fills in the feedback form as Ana and sends it. */
    private Activity sendFeedback() throws Exception {
        Activity form = feedback();
        type(form, "Name", "Ana Silva");
        type(form, "E-mail", "ana@example.org");
        // Next is pressed only after both page-one fields are valid; "Great" is the page-two
        // choice that the first test finds sent as option fo1.
        click(form, R.id.bt_next);
        choose(form, "Great");
        click(form, R.id.bt_submit);
        await(() -> submissions().size() == 1);
        return form;
    }

    @Test
    public void aFormShowsItsPagesInTurnAndItsSubmissionIsConfirmed() throws Exception {
        logInAsAna();
        Activity form = feedback();
        // These are the texts of views without an id, in layout order; the first two are the page
        // title and its description.
        assertEquals(Arrays.asList("About you", "Tell us about your visit."), texts(screenRoot(form), View.NO_ID).subList(0, 2));
        assertEquals("1 of 2", text(form, R.id.tv_indicator));
        // Next stays disabled until the required name is typed.
        assertFalse(form.findViewById(R.id.bt_next).isEnabled());
        type(form, "Name", "Ana Silva");
        assertTrue(form.findViewById(R.id.bt_next).isEnabled());
        type(form, "E-mail", "ana@example.org");
        click(form, R.id.bt_next);
        // Previous shows page 1 with each field's own answer; Next comes back.
        click(form, R.id.bt_prev);
        assertEquals("1 of 2", text(form, R.id.tv_indicator));
        assertEquals("Ana Silva", ((EditText) field(form, "Name").findViewById(R.id.et_input)).getText().toString());
        click(form, R.id.bt_next);
        assertEquals("2 of 2", text(form, R.id.tv_indicator));
        assertEquals("Send", text(form, R.id.bt_submit));
        assertEquals(View.VISIBLE, form.findViewById(R.id.bt_submit).getVisibility());
        choose(form, "Great");
        click(form, R.id.bt_submit);
        await(() -> submissions().size() == 1);

        Map<String, String> sent = submissions().get(0);
        // The form id, launcher id and the logged-in user's registrant id are sent alongside the
        // answers.
        assertEquals(Arrays.asList("f1", "17", "701"), Arrays.asList(sent.get("formid"), sent.get("launcherid"), sent.get("registrantid")));
        JSONArray answers = new JSONArray(sent.get("answers"));
        assertEquals(3, answers.length());
        assertEquals("Ana Silva", answers.getJSONObject(0).getString("value"));
        assertEquals("ana@example.org", answers.getJSONObject(1).getString("value"));
        // Text answers carry a value, while the choice answer carries the option id instead.
        assertEquals("fo1", answers.getJSONObject(2).getString("optionid"));

        Intent confirmation = nextStarted(form);
        assertEquals("app.form2.FormSuccessFragment", confirmation.getStringExtra("clazz"));
        Activity done = screen(confirmation);
        assertEquals("Thank you for your feedback!", text(done, R.id.tv_form_success));
        // The form finishes once the confirmation starts, and Done closes the confirmation in
        // turn.
        assertTrue(form.isFinishing());
        click(done, R.id.bt_done);
        assertTrue(done.isFinishing());
    }

    @Test
    public void aGuestLogsInAtTheGateAndTheFormLoads() throws Exception {
        Activity form = tile("Feedback");
        // Without a login the tile's screen starts Login first; delivering RESULT_OK to the form
        // after logging in makes it load page one.
        Intent gate = nextStarted(form);
        assertEquals("com.melvovio.app.modules.launcher.Login", gate.getComponent().getClassName());
        logInAsAna();
        shadowOf(form).receiveResult(gate, Activity.RESULT_OK, new Intent());
        await(() -> "1 of 2".equals(text(form, R.id.tv_indicator)));
        field(form, "Name");
    }

    @Test
    public void requiredAndMalformedFieldsKeepThePageWithTheirMessages() throws Exception {
        logInAsAna();
        Activity form = feedback();
        type(form, "E-mail", "ana@");
        click(form, R.id.bt_next);
        // Both errors show at once after a single press of Next, in upper case.
        assertEquals("REQUIRED", ((TextView) field(form, "Name").findViewById(R.id.tv_error)).getText().toString());
        assertEquals("NOT A VALID E-MAIL ADDRESS", ((TextView) field(form, "E-mail").findViewById(R.id.tv_error)).getText().toString());
        type(form, "Name", "Ana Silva");
        click(form, R.id.bt_next);
        // Fixing the name alone is not enough: the malformed e-mail still holds the form on page
        // one.
        assertEquals("1 of 2", text(form, R.id.tv_indicator));
        type(form, "E-mail", "");
        click(form, R.id.bt_next);
        // Clearing the e-mail lets the page pass: an empty e-mail is accepted where a malformed
        // one was not.
        assertEquals("2 of 2", text(form, R.id.tv_indicator));
    }

    @Test
    public void aSecondSubmissionIsRefusedAndStickyValuesComeBack() throws Exception {
        logInAsAna();
        sendFeedback();
        Activity again = feedback();
        idle();
        // After one submission, opening the form again shows the refusal dialog instead of a fresh
        // page.
        assertEquals(Arrays.asList("You have already filled in this form."), message());

        backend.data().get("formsubmissions").clear();
        Activity fresh = feedback();
        // With the backend record cleared the form opens again, and the name typed last time is
        // filled back in.
        assertEquals("Ana Silva", ((EditText) field(fresh, "Name").findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void anOptionBranchesToTheScreenItNamesAndAnonymousAnswersNeedNoLogin() throws Exception {
        Activity form = workshopForm();
        assertEquals(View.GONE, form.findViewById(R.id.tv_indicator).getVisibility());
        // This form shows no page indicator, and its first choice decides the next screen: No
        // leads to the Comments page, where Submit is offered, and Yes leads to the Workshops
        // page.
        choose(form, "No");
        click(form, R.id.bt_next);
        assertTrue(texts(screenRoot(form), R.id.tv_label).get(0).startsWith("Comments"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.bt_submit).getVisibility());
        click(form, R.id.bt_prev);
        choose(form, "Yes");
        click(form, R.id.bt_next);
        assertTrue(texts(screenRoot(form), R.id.tv_label).get(0).startsWith("Workshops"));
        choose(form, "Design");
        click(form, R.id.bt_next);

        click(form, R.id.bt_submit);
        // Submitting without a login or the anonymous option starts Login instead of sending
        // anything.
        assertEquals("com.melvovio.app.modules.launcher.Login", shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        click(form, R.id.ll_post_anonymous);
        click(form, R.id.bt_submit);
        await(() -> submissions().size() == 1);
        // An anonymous submission carries an empty registrant id and still includes the chosen
        // option fo7.
        assertEquals("", submissions().get(0).get("registrantid"));
        assertTrue(submissions().get(0).get("answers").contains("fo7"));
    }

    @Test
    public void dropDownsCheckBoxesAndDatesHandOnTheirValues() throws Exception {
        Activity form = workshopForm();
        choose(form, "No");
        click(form, R.id.bt_next);
        field(form, "Track").findViewById(R.id.et_input).performClick();
        idle();
        // The drop-down opens its options in a dialog; item 1 is picked through the dialog's list,
        // and that fills in "Tech".
        ListView options = listView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(options).performItemClick(1);
        idle();
        assertEquals("Tech", ((EditText) field(form, "Track").findViewById(R.id.et_input)).getText().toString());
        choose(form, "Send me the slides");
        // The date dialog is accepted with the date it starts on, and the answer then holds a
        // TimeInMillis entry.
        field(form, "Day").findViewById(R.id.et_input).performClick();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(form, R.id.ll_post_anonymous);
        click(form, R.id.bt_submit);
        await(() -> submissions().size() == 1);
        Map<String, JSONObject> answers = answers();
        assertEquals("Tech", answers.get("ff9").getString("value"));
        // A ticked check box is sent as "1".
        assertEquals("1", answers.get("ff10").getString("value"));
        assertTrue(answers.get("ff11").has("TimeInMillis"));
    }

    @Test
    public void aPictureFromTheGalleryGoesWithTheAnswers() throws Exception {
        Activity form = workshopForm();
        choose(form, "No");
        click(form, R.id.bt_next);
        // The storage permission is granted first; with it, tapping the photo field starts a pick
        // intent that waits for a result.
        shadowOf(TCApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        field(form, "Photo").findViewById(R.id.ll_picture_field_info).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 2x2 PNG written to the cache dir is returned as the pick result through its file URI.
        File picture = new File(form.getCacheDir(), "photo.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> field(form, "Photo").findViewById(R.id.iv_image_field).getVisibility() == View.VISIBLE);
        click(form, R.id.ll_post_anonymous);
        click(form, R.id.bt_submit);
        await(() -> submissions().size() == 1);
        // The photo answer is the file's bytes in Base64 without line breaks.
        assertEquals(android.util.Base64.encodeToString(Files.readAllBytes(picture.toPath()), android.util.Base64.NO_WRAP),
                answers().get("ff12").getString("value"));
    }

    @Test
    public void offlineAnswersWaitForTheOfflineSync() throws Exception {
        Activity form = workshopForm();
        choose(form, "No");
        click(form, R.id.bt_next);
        click(form, R.id.ll_post_anonymous);
        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app sees no connection, so the submission is queued in
        // offlinerequests with synced 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(form, R.id.bt_submit);
        await(() -> Database.count("offlinerequests", "synced = '0'", new String[0]) == 1);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        // The user is told that the answers will wait, and nothing reaches the backend yet.
        assertEquals(Arrays.asList("You are offline: your answers will be sent later."), message());
        assertTrue(submissions().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back, the offline sync sends the queued request and marks it synced.
        ApiClient.startOfflineSync(form);
        await(() -> submissions().size() == 1);
        await(() -> Database.count("offlinerequests", "synced = '0'", new String[0]) == 0);
        // Acknowledging the offline dialog then opens the confirmation screen.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("app.form2.FormSuccessFragment", nextStarted(form).getStringExtra("clazz"));
    }
}
