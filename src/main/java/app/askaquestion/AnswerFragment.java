/*
 * Shows one stored question with its asker and addressed speaker, and lets that speaker type and
 * send an answer. onCreateView reads the ids and role from the arguments, loads the record from
 * the local database and works out whether it is answered. It then either renders at once through
 * showQuestion or first refreshes the question through loader 10033 and renders when that
 * finishes. The submit menu action posts the answer through loader 100014, and onLoadFinished
 * handles both loaders. The fields answered, savedAnswer, registrantRole and submitItem are shared
 * by onCreateView, onCreateOptionsMenu, showQuestion and the loader callbacks, so their values
 * depend on which of these ran first.
 */
package app.askaquestion;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;

import localization.Translations;
import database.Database;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles both network requests through one set of loader callbacks: onCreateLoader builds the
 * same loader type for either id, and onLoadFinished tells them apart by loader id.
 */
public class AnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {

    private RelativeLayout answerFromSpeakerLayout, questionTypeAnswerLayout;
    private TextView questionerName, questionerCompany, questionText, answerText, anonymousName, speakerName, speakerCompany, profileInitial, speakerInitial, speakerNameCenter;
    private RoundedImageView attendeeImage, speakerImage;
    private ImageView anonymousImage;
    /**
     * questionId and eventId come from the fragment arguments; savedAnswer is the stored answer
     * text and is null when the record has none; registrantRole may be lowered from speaker to
     * attendee by showQuestion.
     */
    private String questionId, eventId, savedAnswer, registrantRole;
    private EditText answerInput;
    private MenuItem submitItem;
    /**
     * answered mirrors question_isanswered and stays false when that field is missing; submitting
     * blocks a second send while a request is in flight.
     */
    private boolean answered, fromNotification, submitting;
    /**
     * speaker is filled by showQuestion only when the question names a speaker, and is read later
     * inside the speaker image-failure callback.
     */
    private DataRecord question, speaker = null;
    private View rootView;

    // Message 2 closes the screen once the answer has been accepted
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            switch (msg.what) {
                case 2:
                    getActivity().onBackPressed();
                    break;
            }
        }
    };

    /**
     * Builds the refresh request from the question id, event id, device id and view type; the
     * false flag here differs from the true flag used for submitting.
     */
    private void loadQuestion(String questionid) {
        List<ParcelableNameValuePair> data = new ArrayList<>();
        data.add(new ParcelableNameValuePair("qId", questionid));
        data.add(new ParcelableNameValuePair("eventid", eventId));
        data.add(new ParcelableNameValuePair("udid", DeviceUtils.getUdid(getContext())));
        data.add(new ParcelableNameValuePair("viewtype", Constants.VIEW_TYPE));

        QuestionRequestObject questionRequest = new QuestionRequestObject(data, false);

        // The id 10033 must match the case in onLoadFinished that handles the refreshed question.
        AsyncInputOperations addQuestionRequestLoader = new AsyncInputOperations(10033, questionRequest);

        final Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", addQuestionRequestLoader);

        // initLoader would reuse an existing loader with its old arguments, so a loader already
        // under this id is restarted with the new bundle instead; forceLoad then asks for the load
        // immediately.
        Loader<Object> lr = getActivity().getSupportLoaderManager().getLoader(10033);

        if (lr != null) {
            getActivity().getSupportLoaderManager().restartLoader(10033, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10033, b, this).forceLoad();
        }
    }

    /**
     * Looks up the views of the inflated layout and styles them; it must run before showQuestion,
     * which writes into these fields.
     */
    private void bindViews(View v) {
        attendeeImage = v.findViewById(com.aventri.hfsresearch8285.R.id.rounded_image_attendee);
        questionerName = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_name_questioner);
        questionerCompany = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_company_name_questioner);
        questionText = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_question_to_speaker);
        answerText = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_answer);
        answerInput = v.findViewById(com.aventri.hfsresearch8285.R.id.edit_text_answer);
        anonymousName = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_questioner_name_anonymous);
        profileInitial = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_profile_initial);
        answerFromSpeakerLayout = v.findViewById(com.aventri.hfsresearch8285.R.id.rel_answer_from_speaker);
        questionTypeAnswerLayout = v.findViewById(com.aventri.hfsresearch8285.R.id.rel_question_type_answer);
        speakerImage = v.findViewById(com.aventri.hfsresearch8285.R.id.rounded_image_speaker);
        speakerName = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_name_speaker);
        speakerCompany = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_company_name_speaker);
        speakerInitial = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_profile_initial_speaker);
        speakerNameCenter = v.findViewById(com.aventri.hfsresearch8285.R.id.tv_speaker_name_center);
        anonymousImage = v.findViewById(com.aventri.hfsresearch8285.R.id.image_view_anonymous);

        ViewUtils.applyFont(questionerName);
        ViewUtils.applyFont(questionText);
        ViewUtils.applyFont(answerText);
        ViewUtils.applyFont(answerInput);
        ViewUtils.applyFont(anonymousName);
        ViewUtils.applyFont(speakerName);
        ViewUtils.applyFont(speakerNameCenter);

        // Every text view takes the same colour, looked up in the translation table under the key
        // "textcolor".
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_name_questioner, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_company_name_questioner, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_question_to_speaker, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_answer, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.edit_text_answer, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_name_speaker, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_company_name_speaker, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_questioner_name_anonymous, Translations.getColor("textcolor"), v);
        ViewUtils.setTextColor(com.aventri.hfsresearch8285.R.id.tv_speaker_name_center, Translations.getColor("textcolor"), v);
        answerInput.setHint(Translations.getString(Constants.LABEL_ANSWER_HINT));
        answerInput.setContentDescription(Translations.getString(Constants.LABEL_ANSWER_HINT));
        // Colour 0 is fully transparent ARGB, so whatever lies behind the fragment shows through.
        v.setBackgroundColor(0);

        // The image views and the initials views share one translated accessibility label.
        attendeeImage.setContentDescription(Translations.getString("general_label_image"));
        speakerImage.setContentDescription(Translations.getString("general_label_image"));
        profileInitial.setContentDescription(Translations.getString("general_label_image"));
        speakerInitial.setContentDescription(Translations.getString("general_label_image"));
    }

    /**
     * Renders the current question in three parts: the asker block, the question text with the
     * speaker block, and the answer area. It does nothing while question is null, and it may
     * change registrantRole, which onCreateOptionsMenu reads afterwards.
     */
    private void showQuestion() {

        if (question != null) {
            // The branch below treats a registrant record with no values as not found.
            String registrantId = question.get("question_registrantid");
            final DataRecord registrant = Database.getFirst("registrant", "id", registrantId);

            // A speaker who is not the addressed speaker of this question may not answer it
            if (registrantRole.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                String speakerId = question.get("question_speakerid");
                if (!StringUtils.isEmpty(speakerId)) {
                    DataRecord primarySpeakerRecord = Database.getFirst("speakers", "id", speakerId);
                    if (!StringUtils.isEmpty(UserSession.getRegistrantId(getActivity()))) {
                        if (primarySpeakerRecord.has("registrantid")) {
                            if (!UserSession.getRegistrantId(getActivity()).equalsIgnoreCase(primarySpeakerRecord.get("registrantid"))) {
                                registrantRole = Constants.ROLE_ATTENDEE;
                            }
                        }
                    }
                }
            }

            // The question is anonymous only when question_anonymous is "1" in any letter case; a
            // missing field defaults to "0".
            boolean isAnonymous = question.getOrDefault("question_anonymous", "0").equalsIgnoreCase("1");

            final String askedByName = question.get("question_askedbyname");
            final String askedByCompany = question.get("question_askedbycompany");

            if (isAnonymous) {
                questionerName.setVisibility(View.GONE);
                questionerCompany.setVisibility(View.GONE);
                anonymousName.setVisibility(View.VISIBLE);
                anonymousName.setText(Translations.getString(Constants.LABEL_ANONYMOUS));
                attendeeImage.setVisibility(View.GONE);
                anonymousImage.setVisibility(View.VISIBLE);
                profileInitial.setVisibility(View.GONE);
            } else {
                // With no registrant stored, the name and company saved on the question are used
                // with the anonymous picture; when no name was saved either, the anonymous label
                // is shown.
                if (registrant.values.size() == 0) {
                    if (askedByName != null) {
                        questionerName.setText(askedByName);
                        if (askedByCompany != null) questionerCompany.setText(askedByCompany);

                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);

                    } else {
                        questionerName.setVisibility(View.GONE);
                        questionerCompany.setVisibility(View.GONE);
                        anonymousName.setVisibility(View.VISIBLE);
                        anonymousName.setText(Translations.getString(Constants.LABEL_ANONYMOUS));
                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);
                        profileInitial.setVisibility(View.GONE);
                    }
                } else {
                    // A registrant with an image URL gets the picture loaded asynchronously;
                    // without one, the initials view is shown straight away.
                    if (registrant.has("imageurl")) {
                        attendeeImage.setVisibility(View.VISIBLE);
                        profileInitial.setVisibility(View.GONE);

                        // When the image does not load, the callback shows the initials instead.
                        ImageLoader.ImageCallback2 imageCallback = new ImageLoader.ImageCallback2() {
                            @Override
                            public void onImageFailed() {
                                // The view fields may already be null here if the view was
                                // destroyed before the image load failed.
                                if (attendeeImage != null && profileInitial != null) {
                                    attendeeImage.setVisibility(View.GONE);
                                    profileInitial.setVisibility(View.VISIBLE);
                                    // The initial of the first name is followed by the initial of
                                    // the name.
                                    profileInitial.setText(DisplayUtils.initial(registrant.get("firstname")) +
                                            DisplayUtils.initial(registrant.get("name")));
                                }
                            }

                            @Override
                            public void onImageLoaded() {

                            }
                        };
                        ImageLoader.loadImage(registrant.get("imageurl"), attendeeImage, imageCallback);
                    } else {
                        attendeeImage.setVisibility(View.GONE);
                        profileInitial.setVisibility(View.VISIBLE);
                        profileInitial.setText(DisplayUtils.initial(registrant.get("firstname")) +
                                DisplayUtils.initial(registrant.get("name")));
                    }
                    // Missing parts become empty strings, so the result is never null; with both
                    // missing it is " ", which trims to empty and leads to the anonymous label.
                    String attendeeFullName = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "");
                    if (attendeeFullName != null) {
                        if (attendeeFullName.trim().length() > 0) {
                            questionerName.setVisibility(View.VISIBLE);
                            questionerCompany.setVisibility(View.VISIBLE);
                            questionerName.setText(attendeeFullName);
                            anonymousName.setVisibility(View.GONE);
                            // With a company, name and company are shown on two lines; without
                            // one, the full name alone goes into the anonymous-name view.
                            if (registrant.has("company")) {
                                questionerCompany.setText(registrant.get("company"));
                            } else {
                                questionerName.setVisibility(View.GONE);
                                questionerCompany.setVisibility(View.GONE);
                                anonymousName.setVisibility(View.VISIBLE);
                                anonymousName.setText(attendeeFullName);
                            }
                        } else {
                            questionerName.setVisibility(View.GONE);
                            questionerCompany.setVisibility(View.GONE);
                            anonymousName.setVisibility(View.VISIBLE);
                            anonymousName.setText(Translations.getString(Constants.LABEL_ANONYMOUS));
                            attendeeImage.setVisibility(View.GONE);
                            anonymousImage.setVisibility(View.VISIBLE);
                        }

                    }
                }

            }
            // The description is formatted first, and the same formatted string is then linkified
            // so the links match the text on screen.
            String questionTextString = question.get("question_description");
            questionTextString = StringUtils.formatText(questionTextString);
            questionText.setText(questionTextString);
            ViewUtils.linkify(questionText, questionTextString);
            questionText.setLinkTextColor(Color.BLUE);

            String speakerId = question.get("question_speakerid");

            // The speaker block is filled only when the question has a speaker id, and the record
            // is kept in the speaker field for the image callback.
            if (speakerId != null) {
                speaker = Database.getFirst("speakers", "id", speakerId);
                if (speaker.has("imageurl")) {
                    speakerImage.setVisibility(View.VISIBLE);
                    speakerInitial.setVisibility(View.GONE);

                    ImageLoader.ImageCallback2 imageCallback = new ImageLoader.ImageCallback2() {
                        @Override
                        public void onImageFailed() {
                            if (speakerImage != null && speakerInitial != null) {
                                speakerImage.setVisibility(View.GONE);
                                speakerInitial.setVisibility(View.VISIBLE);
                                // Here the initial comes from the joined full name, not from first
                                // name and name separately as for the asker.
                                String fullName = StringUtils.joinNames(speaker.get("firstname"), speaker.get("name"));
                                speakerInitial.setText(DisplayUtils.initial(fullName));
                            }
                        }

                        @Override
                        public void onImageLoaded() {

                        }
                    };
                    ImageLoader.loadImage(speaker.get("imageurl"), speakerImage, imageCallback);
                } else {
                    speakerImage.setVisibility(View.GONE);
                    speakerInitial.setVisibility(View.VISIBLE);
                    String speakerFullName = StringUtils.joinNames(speaker.get("firstname"), speaker.get("name"));
                    speakerInitial.setText(DisplayUtils.initial(speakerFullName));
                }

                // It follows the same pattern as the asker: two lines with a company, only
                // speakerNameCenter without one, and the anonymous label and picture when the name
                // is blank.
                String speakerFullName = StringUtils.joinNames(speaker.get("firstname"), speaker.get("name"));
                if (speakerFullName != null) {
                    if (speakerFullName.trim().length() > 0) {
                        speakerName.setVisibility(View.VISIBLE);
                        speakerCompany.setVisibility(View.VISIBLE);
                        speakerName.setText(speakerFullName);
                        if (speaker.has("company")) {
                            speakerCompany.setText(speaker.get("company"));
                        } else {
                            speakerName.setVisibility(View.GONE);
                            speakerCompany.setVisibility(View.GONE);
                            speakerNameCenter.setVisibility(View.VISIBLE);
                            speakerNameCenter.setText(speakerFullName);
                        }
                    } else {
                        speakerName.setVisibility(View.GONE);
                        speakerCompany.setVisibility(View.GONE);
                        speakerNameCenter.setVisibility(View.VISIBLE);
                        speakerNameCenter.setText(Translations.getString(Constants.LABEL_ANONYMOUS));
                        speakerImage.setImageResource(com.aventri.hfsresearch8285.R.drawable.profile_anonymous);
                    }

                }
            }

            // Input starts disabled in every case; onCreateOptionsMenu, or this method once the
            // submit action exists, re-enables it for a speaker on an unanswered question, so the
            // field is only writable once the submit action exists.
            answerInput.setEnabled(false);

            // For an answered question, the stored answer is shown. If the answered flag is set
            // but no answer text is stored, the input area is shown instead with the no-answer
            // hint and no key listener, so it cannot be typed into.
            if (answered) {
                answerFromSpeakerLayout.setVisibility(View.VISIBLE);
                questionTypeAnswerLayout.setVisibility(View.GONE);
                if (savedAnswer == null) {
                    answerFromSpeakerLayout.setVisibility(View.GONE);
                    questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                    answerInput.setHint(Translations.getString(Constants.LABEL_NO_ANSWER_HINT));
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                } else {
                    // The answer is read again from the record and formatted in the same way as
                    // the question text.
                    String answerString = question.get("question_answer");
                    answerString = StringUtils.formatText(answerString);
                    answerText.setText(answerString);
                }
            } else {

                // For an unanswered question, the input area is shown. A speaker gets an empty
                // hint and input enabled only when the submit item already exists and is visible;
                // everyone else gets disabled input with its key listener removed.
                answerFromSpeakerLayout.setVisibility(View.GONE);
                questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                answerInput.setHint(Translations.getString(Constants.LABEL_ANSWER_HINT));
                answerInput.setContentDescription(Translations.getString(Constants.LABEL_ANSWER_HINT));

                if (registrantRole.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                    answerInput.setHint("");
                    answerInput.setContentDescription("");
                    answerInput.setEnabled(submitItem != null && submitItem.isVisible());
                } else {
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                }
            }
        }
    }

    /**
     * Builds the authenticated submit request. The single timestamp tc is used both to compute the
     * hash and as currenttimestamp, so both carry the same value.
     */
    private void submitAnswer(String answerString) {
        String tc = TimeUtils.currentTimestamp();

        List<ParcelableNameValuePair> data = new ArrayList<>();
        data.add(new ParcelableNameValuePair("eventid", eventId));
        data.add(new ParcelableNameValuePair("questionid", question.get("id")));
        // The answer text goes through StringUtils.encode before it is sent; the true flag marks
        // this request as a submit.
        data.add(new ParcelableNameValuePair("answer", StringUtils.encode(answerString)));
        data.add(new ParcelableNameValuePair("login", UserSession.getLogin(getContext())));
        data.add(new ParcelableNameValuePair("hashversion", "2"));
        data.add(new ParcelableNameValuePair("hash", UserSession.getHash(getContext(), tc)));
        data.add(new ParcelableNameValuePair("currenttimestamp", tc));

        QuestionRequestObject questionRequest = new QuestionRequestObject(data, true);

        // The id 100014 must match the submit case in onLoadFinished.
        AsyncInputOperations addQuestionRequestLoader = new AsyncInputOperations(100014, questionRequest);

        final Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", addQuestionRequestLoader);

        // An existing loader is restarted, so a retry sends the new answer.
        if (getActivity().getSupportLoaderManager().getLoader(100014) != null) {
            getActivity().getSupportLoaderManager().restartLoader(100014, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100014, b, this).forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String contentId = ContentUtils.buildContentId("102", "detail", questionId);
        ContentUtils.track(this, contentId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the submit action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9012 is what onOptionsItemSelected checks. The item starts hidden and is shown
        // only for a speaker on an unanswered question. registrantRole reflects showQuestion's
        // check only if showQuestion has already run; while the question is still being refreshed,
        // the role from the arguments is used.
        submitItem = menu.add(0, 9012, 0, Translations.getString(Constants.LABEL_SUBMIT));
        submitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        submitItem.setVisible(false);
        if (answered) {
            submitItem.setVisible(false);
        } else {
            if (registrantRole.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                submitItem.setVisible(true);
                answerInput.setEnabled(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The layout is inflated without a parent, so the container is not used.
        rootView = inflater.inflate(com.aventri.hfsresearch8285.R.layout.fragment_answer, null, false);

        // The arguments must carry questionid, eventid and registrant_role; a missing bundle would
        // fail on the next line.
        final Bundle bundle = getArguments();
        questionId = bundle.getString("questionid");
        eventId = bundle.getString("eventid");

        registrantRole = bundle.getString("registrant_role");

        question = Database.getFirst("question", "id", questionId);
        fromNotification = bundle.getBoolean("FROM_NOIFICATION");

        if (question != null) {
            String answeredString = question.get("question_isanswered");
            savedAnswer = question.get("question_answer");
            if (answeredString != null) {
                // Any value other than "0", in any letter case, counts as answered; a null value
                // leaves the default false.
                answered = !answeredString.equalsIgnoreCase("0");
            }
        }

        bindViews(rootView);
        // Only an unanswered question opened from a notification while connected is refreshed from
        // the server first, and its views stay unfilled until loader 10033 finishes; every other
        // case renders the stored record immediately.
        if (!answered) {
            if (fromNotification) {
                if (NetworkUtils.isConnected()) {
                    loadQuestion(questionId);
                } else showQuestion();
            } else {
                showQuestion();
            }
        } else {
            showQuestion();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The view references are cleared so the destroyed hierarchy is not kept alive; this is
        // why the image callbacks check their views for null.
        super.onDestroyView();
        rootView = null;
        anonymousImage = null;
        answerInput = null;
        answerFromSpeakerLayout = null;
        questionTypeAnswerLayout = null;
        attendeeImage = null;
        speakerImage = null;
        submitItem = null;
        speakerNameCenter = null;
        answerText = null;
        questionerCompany = null;
        questionerName = null;
        speakerCompany = null;
        speakerName = null;
        questionText = null;
        profileInitial = null;
        speakerInitial = null;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations tmp;
        if (args != null) {
            tmp = args.getParcelable("addQuestionRequestObject");
        } else {
            tmp = null;
        }
        return new QuestionLoader<>(getActivity(), new QuestionOperationHandler(getActivity()), tmp);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object object) {
        switch (loader.getId()) {
            // Even with a non-null result, the question is read back from the database rather than
            // from the result object, and answered and savedAnswer are recomputed in the same way
            // as in onCreateView.
            case 10033: {
                if (object != null) {
                    QuestionRequestObject obj = (QuestionRequestObject) object;
                    question = Database.getFirst("question", "id", questionId);
                    if (question != null) {
                        String answeredString = question.get("question_isanswered");
                        savedAnswer = question.get("question_answer");
                        if (answeredString != null) {
                            answered = !answeredString.equalsIgnoreCase("0");
                        }
                    }
                }
                // If the question is still null, one more lookup is tried before rendering, so a
                // failed refresh still shows whatever the database holds.
                if (question == null) {
                    question = Database.getFirst("question", "id", questionId);
                }
                showQuestion();
                break;
            }
            // The answer counts as confirmed only when the result is a record for this question id
            // with question_isanswered "1". The screen then shows a confirmation and closes
            // through message 2, and submitting stays true so no second send can start.
            case 100014: {
                if (object != null) {
                    if (object instanceof DataRecord) {
                        DataRecord qdr = (DataRecord) object;
                        if (qdr.get("id") != null && qdr.get("id").equalsIgnoreCase(question.get("id"))) {
                            String answeredOnServer = qdr.get("question_isanswered");
                            if (answeredOnServer.equalsIgnoreCase("1")) {
                                Snackbar.make(rootView, Translations.getString(Constants.LABEL_ANSWER_SUBMITTED),
                                        Snackbar.LENGTH_LONG).show();
                                handler.sendEmptyMessage(2);
                            } else {
                                submitting = false;
                            }
                        }
                    } else if (object instanceof String) {
                        Snackbar.make(rootView, (String) object, Snackbar.LENGTH_LONG).show();
                        submitting = false;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps on the submit item are ignored while a submission is in flight; other items go
        // straight to the superclass.
        if (item.getItemId() == 9012 && !submitting) {
            if (NetworkUtils.isOnline(getActivity())) {
                // The text is trimmed, so whitespace-only input such as "   " counts as empty and
                // produces the empty-answer message.
                String answerString = answerInput.getText().toString().trim();
                if (answerString.length() > 0) {
                    // The flag is set before the request starts, so a second tap during the
                    // request is ignored.
                    submitting = true;
                    submitAnswer(answerString);
                } else {
                    // This message is used as it stands and is not looked up in the translations.
                    Snackbar.make(rootView, Constants.MESSAGE_EMPTY_ANSWER, Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(rootView, Translations.getString(Constants.LABEL_NO_CONNECTION),
                        Snackbar.LENGTH_LONG).show();
            }
        }
        // The superclass result is returned for every item, including a submit that was handled
        // here.
        return super.onOptionsItemSelected(item);
    }
}
