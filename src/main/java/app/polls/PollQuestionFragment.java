/*
 * Runs one poll as a series of single-choice questions, one shown at a time. It fetches the poll's
 * questions through a loader and resumes after the last answered question. Each vote is then
 * posted through a second loader. onLoadFinished tells the fetch and submit replies apart by
 * loader id. The option the adapter reports through onResult is stored in selectedAnswerId, and
 * the vote button submits that id for the current question. Once the last question is accepted, a
 * handler message closes the fragment and, if the poll allows, opens its results screen.
 */
package app.polls;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollQuestionObject;
import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.PollTextKeys;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ActionDialog;
import loaders.VotingLoader;
import localization.Translations;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, ResponseCallback {

    private List<PollQuestionObject> questions = new ArrayList<>();
    private Button voteButton;
    private ProgressBar progressBar;
    private RelativeLayout contentLayout;
    private RecyclerView recyclerView;
    private TextView questionText, questionNumberText;
    private PollOptionAdapter adapter;
    private String pollId;
    private String selectedAnswerId;
    private TextView emptyView;
    private PollObject poll;
    private View rootView;
    /**
     * currentIndex is the zero-based position of the shown question in questions; questionCount is
     * set only when a non-empty question list loads.
     */
    private int currentIndex = 0, questionCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poll_question, container, false);
        // The fragment needs both a "pollid" string and a "poll" Parcelable in its arguments; the
        // poll object is later used for the end message, the results flag and the title.
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");
        // initViews must run first because styleViews starts loading, and loadQuestions toggles
        // contentLayout and progressBar, which are only found here.
        initViews();
        styleViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.trackView(this, AnalyticsTracker.createEvent("105", "detail", pollId));
    }

    // Resumes after the last answered question, or starts over when every question was answered
    private int computeStartIndex(List<PollQuestionObject> questions) {
        ArrayList<Integer> respondedList = new ArrayList<>();
        int indexNumber = 0;
        for (PollQuestionObject questionObject : questions) {
            // Only the last answered question counts, even if earlier ones are unanswered; for
            // four questions with only index 2 answered, the result is 3.
            if (questionObject.getAnswered().equalsIgnoreCase("1")) {
                indexNumber = questions.indexOf(questionObject) + 1;
            }
        }
        // For example, with four questions and index 3 answered, indexNumber is 4, which equals
        // the size, so the poll restarts at 0.
        if (indexNumber != questions.size()) {
            return indexNumber;
        } else {
            return 0;
        }

    }

    private void initViews() {
        questionText = rootView.findViewById(R.id.tv_poll_question);
        questionNumberText = rootView.findViewById(R.id.tv_question_number);
        voteButton = rootView.findViewById(R.id.button_vote);
        progressBar = rootView.findViewById(R.id.pb_loading);
        emptyView = rootView.findViewById(R.id.tv_polls_not_available);
        contentLayout = rootView.findViewById(R.id.rel_poll_question);
        recyclerView = rootView.findViewById(R.id.recycler_view_options);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        emptyView.setVisibility(View.GONE);
        emptyView.setText(Translations.getString(PollTextKeys.POLLS_NOT_AVAILABLE));
        voteButton.setText(Translations.getString(PollTextKeys.VOTE));
    }

    private void styleViews() {
        loadQuestions(pollId);
        ViewUtils.applyTypeface(questionText);
        ViewUtils.setTextColor(R.id.tv_poll_question, Translations.getColor("textcolor"), rootView);
        ViewUtils.applyTypeface(questionNumberText);
        ViewUtils.setTextColor(R.id.tv_question_number, Translations.getColor("textcolor"), rootView);
        ViewUtils.setButtonTextColor(R.id.button_vote, Translations.getColor("textcolorButtons"), voteButton);
        voteButton.setOnClickListener(this);
        // The cast requires the button's layout background to be a GradientDrawable; the stroke is
        // given the fill color so the border blends in.
        GradientDrawable drawable = (GradientDrawable) voteButton.getBackground();
        int buttonColor = Translations.getColor("buttonBackgroundColor");
        drawable.setColor(buttonColor);
        drawable.setStroke(1, buttonColor);
    }

    private void finishWithResult() {
        // The fragment is closed before the results screen is opened, and results are shown only
        // when the poll's show-results flag is "1".
        Navigator.close(this);
        Intent intent = new Intent();
        intent.putExtra("pollid", poll.getId());
        intent.putExtra("poll", poll);
        if (poll.getShowResults().equalsIgnoreCase("1")) {
            Navigator.navigate(getActivity(), intent, Navigator.POLL_RESULTS, poll.getTitle());
        }
    }

    private void loadQuestions(String pollId) {
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", EventSession.getCurrent().getEventId()));
        params.add(new ParcelableNameValuePair("pollid", pollId));
        params.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(getActivity(), EventSession.getCurrent().getEventId())));
        String uuid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        params.add(new ParcelableNameValuePair("udid", uuid));
        VotingRequestObject requestObject = new VotingRequestObject(params, true);
        AsyncInputOperations operation = new AsyncInputOperations(200002, requestObject);
        operation.setQuery("Select * from votingpollquestions where votingpollid = " + pollId);
        Bundle bundle = new Bundle();
        bundle.putParcelable("votingRequestObject", operation);
        FragmentActivity activity = getActivity();
        // A loader that already exists is restarted so it picks up the new bundle; with initLoader
        // it would be reused and would keep its old arguments. forceLoad then starts the fetch in
        // either case.
        if (activity != null) {
            Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200002);
            if (loader != null) {
                activity.getSupportLoaderManager().restartLoader(200002, bundle, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200002, bundle, this).forceLoad();
            }
        }
    }

    private void submitAnswer(PollQuestionObject questionObject) {
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", EventSession.getCurrent().getEventId()));
        params.add(new ParcelableNameValuePair("votingpollid", pollId));
        params.add(new ParcelableNameValuePair("votingpollquestionid", questionObject.getId()));
        // Sends whatever option id the adapter last reported through onResult; onClick makes sure
        // it is not null before calling this.
        params.add(new ParcelableNameValuePair("votingpollquestionanswerid", selectedAnswerId));
        params.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(getActivity(), EventSession.getCurrent().getEventId())));
        String uuid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        params.add(new ParcelableNameValuePair("udid", uuid));
        VotingRequestObject requestObject = new VotingRequestObject(params, true);
        AsyncInputOperations operation = new AsyncInputOperations(200003, requestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("votingRequestObject", operation);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200003);
            if (loader != null) {
                activity.getSupportLoaderManager().restartLoader(200003, bundle, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200003, bundle, this).forceLoad();
            }
        }

    }

    private void showQuestion(List<PollQuestionObject> questions, int index, int count) {
        questionNumberText.setText(String.valueOf(index + 1) + " " + Translations.getString(PollTextKeys.QUESTION_OF) + " " + count);
        List<Option> optionPollList = questions.get(index).getOptions();
        questionText.setText(questions.get(index).getQuestion());
        // A fresh adapter is built for each question, so selection state starts from the options'
        // own selected flags.
        adapter = new PollOptionAdapter(optionPollList, getActivity(), getActivity(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        voteButton = null;
        progressBar = null;
        questionText = null;
        questionNumberText = null;
        recyclerView = null;
        contentLayout = null;
        emptyView = null;
        adapter = null;
        rootView = null;
        loadingView = null;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations input = null;
        if (args != null)
            input = args.getParcelable("votingRequestObject");
        // The loader gets this fragment's PollsRequest together with the operation unpacked from
        // the bundle; without args the operation is null.
        return new VotingLoader<>(getActivity(), new PollsRequest(this), input);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        // onDestroyView clears the views; a result that arrives after it has nothing to show on.
        if (rootView == null) return;
        switch (loader.getId()) {
            case 200002:
                // The progress bar is hidden and the content shown even when result is null, in
                // which case nothing else changes.
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                if (result != null) {
                    VotingResponseObject responseObject = (VotingResponseObject) result;
                    // A reply with a status and no error counts as delivered; only "200" or
                    // "dbsuccess" then count as success, and other statuses show a general error
                    // but keep the vote button.
                    if (responseObject.getStatus() != null && responseObject.getError() == null) {
                        if (responseObject.getStatus().equalsIgnoreCase("200") || responseObject.getStatus().equalsIgnoreCase("dbsuccess")) {
                            questions = (List<PollQuestionObject>) responseObject.getData();
                            if (questions.size() > 0) {
                                questionCount = questions.size();
                                int index = computeStartIndex(questions);
                                currentIndex = index;
                                showQuestion(questions, index, questionCount);
                            } else if (questions.size() == 0) {
                                // An empty question list hides the question area and shows the
                                // not-available text instead.
                                contentLayout.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Snackbar.make(rootView, Translations.getString(PollTextKeys.GENERAL_ERROR), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(rootView, Translations.getString(PollTextKeys.GENERAL_ERROR), Snackbar.LENGTH_LONG).show();
                        // When the status is missing or an error is present, voting is disabled by
                        // hiding the button.
                        voteButton.setVisibility(View.GONE);
                    }
                }
                break;

            case 200003:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (result != null) {
                    VotingResponseObject responseObject = (VotingResponseObject) result;
                    // Comparing from the literal side means a null status counts as failure
                    // instead of throwing.
                    if ("200".equalsIgnoreCase(responseObject.getStatus())) {
                        // The accepted vote was for the final question, so instead of advancing,
                        // the poll ends, after the end message when one is set.
                        if (currentIndex == questionCount - 1) {
                            if (!StringUtils.isNullOrEmpty(poll.getEndMessage())) {
                                AlertDialogs.show(getActivity(), false, "", poll.getEndMessage()
                                        , Translations.getString(PollTextKeys.DIALOG_CONFIRM), new ActionDialog.ActionDialogListener() {
                                            @Override
                                            public void onActionClick(View view, ActionDialog dialog) {
                                                dialog.dismiss();
                                                contentLayout.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);
                                                // Finishing goes through the handler, so
                                                // finishWithResult runs from the message queue after
                                                // the dialog is dismissed.
                                                handler.sendEmptyMessage(2);
                                            }
                                        });
                            } else {
                                contentLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                handler.sendEmptyMessage(2);
                            }
                            // Returning here skips the onResult(null) reset below, since the
                            // fragment is about to close.
                            return;
                        } else {
                            // The guard below is always true on this path, because the final index
                            // was handled above.
                            currentIndex += 1;
                            if (currentIndex < questionCount) {
                                showQuestion(questions, currentIndex, questionCount);
                            }
                        }
                        // Clears the stored answer so the next question needs a fresh selection
                        // before voting.
                        onResult(null);
                    } else {
                        // On failure the response's error value is used as a translation key for
                        // the message.
                        Snackbar.make(rootView, Translations.getString(responseObject.getError()), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onResult(String optionId) {
        selectedAnswerId = optionId;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_vote) {
            if (selectedAnswerId == null) {
                Snackbar.make(rootView, Translations.getString(PollTextKeys.SELECT_OPTION), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!NetworkUtils.isConnected(getActivity())) {
                Snackbar.make(rootView, Translations.getString(PollTextKeys.NO_CONNECTION), Snackbar.LENGTH_LONG).show();
                return;
            }
            // A negative index is clamped to 0 before the current question is picked for
            // submission.
            int index = currentIndex >= 0 ? currentIndex : 0;
            submitAnswer(questions.get(index));
        }
    }
    // Message 2 is sent once the last question has been answered
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // finishWithResult handles both outcomes of the end of the poll: it closes the
                // fragment and optionally navigates to the results.
                case 2:
                    finishWithResult();
                    break;
                default:
                    break;
            }
        }
    };

}
