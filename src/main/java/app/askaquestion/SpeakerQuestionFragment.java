/*
 * Shows whom the question goes to, a question field and an anonymous box, and puts a submit item
 * in the menu. Submitting checks the text, the login and the connection, then builds the signed
 * request. It runs that request through QuestionLoader and QuestionOperationHandler under loader
 * id 100015, which sends it to question/add. onLoadFinished gets the handler's result: a
 * DataRecord closes the activity with a toast, and a String is shown as a snackbar. submitting
 * blocks a second send until that result arrives.
 */
package app.askaquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import localization.Translations;
import session.UserSession;

/**
 * Asks a speaker (extras speakerid and speakername) or a session (extra sessionid) of the event a
 * question, signed with the user's login as AnswerFragment signs an answer. The sent question is
 * stored as the sync stores one, and the screen closes.
 */
public class SpeakerQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {
    private EditText questionInput;
    private CheckBox anonymousCheck;
    /**
     * Set just before the loader starts and cleared on every result, so repeated taps while
     * waiting send nothing.
     */
    private boolean submitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the submit item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.aventri.hfsresearch8285.R.layout.fragment_speaker_question, container, false);
        Bundle arguments = getArguments();
        // The speakerid extra decides the title. With it, the speakername extra is shown; without
        // it, the session's name is read from the sessions table by sessionid.
        String addressee = arguments.containsKey("speakerid") ? arguments.getString("speakername")
                : Database.getFirst("sessions", "id", arguments.getString("sessionid")).get("name");
        ViewUtils.setTextById(com.aventri.hfsresearch8285.R.id.tv_question_to, rootView, addressee);
        questionInput = rootView.findViewById(com.aventri.hfsresearch8285.R.id.edit_text_question);
        questionInput.setHint(Translations.getString(Constants.LABEL_QUESTION_HINT));
        anonymousCheck = rootView.findViewById(com.aventri.hfsresearch8285.R.id.check_anonymous);
        anonymousCheck.setText(Translations.getString(Constants.LABEL_ANONYMOUS));
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9012 is the one onOptionsItemSelected matches.
        menu.add(0, 9012, 0, Translations.getString(Constants.LABEL_SUBMIT)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks run in order, and only the last branch sends. A question of only spaces trims
        // to empty and gets the empty-question message. A logged-out user is sent to log in before
        // the connection is checked.
        if (item.getItemId() == 9012 && !submitting) {
            String question = questionInput.getText().toString().trim();
            if (question.isEmpty()) {
                Snackbar.make(rootView, Constants.MESSAGE_EMPTY_QUESTION, Snackbar.LENGTH_LONG).show();
            } else if (!UserSession.isLoggedIn(getActivity())) {
                requireLogin();
            } else if (!NetworkUtils.isOnline(getActivity())) {
                Snackbar.make(rootView, Translations.getString(Constants.LABEL_NO_CONNECTION), Snackbar.LENGTH_LONG).show();
            } else {
                submitting = true;
                submitQuestion(question);
            }
        }
        // The base class sees every item, the submit item included.
        return super.onOptionsItemSelected(item);
    }

    private void submitQuestion(String question) {
        Bundle arguments = getArguments();
        // One timestamp feeds both the hash and currenttimestamp, so the two sent values match.
        String tc = TimeUtils.currentTimestamp();
        List<ParcelableNameValuePair> data = new ArrayList<>();
        data.add(new ParcelableNameValuePair("eventid", arguments.getString("eventid")));
        // Only one of speakerid or sessionid is sent, following the same extra that chose the
        // title.
        if (arguments.containsKey("speakerid")) data.add(new ParcelableNameValuePair("speakerid", arguments.getString("speakerid")));
        else data.add(new ParcelableNameValuePair("sessionid", arguments.getString("sessionid")));
        data.add(new ParcelableNameValuePair("question", StringUtils.encode(question)));
        data.add(new ParcelableNameValuePair("anonymous", anonymousCheck.isChecked() ? "1" : "0"));
        data.add(new ParcelableNameValuePair("login", UserSession.getLogin(getContext())));
        data.add(new ParcelableNameValuePair("hashversion", "2"));
        data.add(new ParcelableNameValuePair("hash", UserSession.getHash(getContext(), tc)));
        data.add(new ParcelableNameValuePair("currenttimestamp", tc));

        Bundle b = new Bundle();
        // Id 100015 makes the handler call question/add. The bundle key must match the one
        // onCreateLoader reads.
        b.putParcelable("addQuestionRequestObject", new AsyncInputOperations(100015, new QuestionRequestObject(data, true)));
        // restartLoader drops any earlier loader with this id, so each submit runs a fresh
        // request, and forceLoad starts it at once.
        LoaderManager.getInstance(this).restartLoader(100015, b, this).forceLoad();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new QuestionLoader<>(getActivity(), new QuestionOperationHandler(getActivity()), args.getParcelable("addQuestionRequestObject"));
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object object) {
        // Cleared for every outcome. A result that is neither type shows nothing but still allows
        // another submit.
        submitting = false;
        if (object instanceof DataRecord) {
            Toast.makeText(getActivity(), Translations.getString(Constants.LABEL_QUESTION_SUBMITTED), Toast.LENGTH_LONG).show();
            // finish closes the whole host activity, not just this fragment.
            getActivity().finish();
        } else if (object instanceof String) {
            Snackbar.make(rootView, (String) object, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
