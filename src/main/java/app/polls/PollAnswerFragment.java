/*
 * Shows one poll question at a time with its vote count and results. The results appear either as
 * a pie chart with a colour-keyed option list or as a plain result list, chosen by the poll's
 * chart type. onCreateView reads the poll id and poll from the arguments and binds the views;
 * setupContent then requests the questions through a loader and starts a countdown that reloads
 * them every refreshSeconds without the spinner. Results arrive in onLoadFinished, which stores
 * them in questions and shows the question at currentIndex. The next and previous buttons move
 * that shared index and grey out at either end, and onDestroyView stops the timer and pending
 * reloads before dropping the view references.
 */
package app.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.modules.voting.PieChartView;
import com.melvovio.app.modules.voting.PieSlice;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.PollTextKeys;
import com.melvovio.app.utils.ViewUtils;

import localization.Translations;
import loaders.ResponseLoader;

import java.util.ArrayList;
import java.util.List;

public class PollAnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    private TextView questionText;
    private TextView questionNumberText;
    private ProgressBar loadingBar;
    private RecyclerView optionsRecycler;
    private RecyclerView coloredOptionsRecycler;
    private TextView votesText;
    private Button nextButton;
    private Button previousButton;
    private TextView timerText;
    private ProgressBar timerProgress;
    private CountDownTimer timer;
    /**
     * Duration in milliseconds for the next CountDownTimer; startTimer sets it from whole seconds,
     * e.g. 30 becomes 30000.
     */
    private long timeLeftMillis;
    private PieChartView pieChart;
    private TextView autoRefreshText;
    private View rootView;
    /**
     * Zero-based position of the shown question, shared by onLoadFinished and onClick; it starts
     * at 0 and is not reset by a reload.
     */
    private int currentIndex;
    /**
     * Count of questions from the last successful load; onClick uses it as the upper bound when
     * moving forward.
     */
    private int totalQuestions;
    private String pollId;
    private List<PollQuestion> questions;
    private RelativeLayout answerLayout;
    /**
     * Created when the fragment is built; onFinish posts the delayed reloads to it.
     */
    private Handler handler;
    /**
     * Length of each auto-refresh countdown in seconds, also used as the progress bar maximum.
     */
    private int refreshSeconds;
    /**
     * Poll read from the arguments; showQuestion reads only its chart type, to choose between pie
     * and list display.
     */
    private PollObject poll;

    /**
     * Starts with an empty question list, the reload handler and a 30-second refresh period.
     */
    public PollAnswerFragment() {
        this.questions = new ArrayList<PollQuestion>();
        this.handler = new Handler();
        this.refreshSeconds = 30;
    }

    /**
     * SRC_ATOP paints the colour only over the drawable's existing pixels, so the button keeps its
     * shape; the same background is retinted later to switch between the theme colour and grey.
     */
    private void tintDrawable(Drawable background, int color) {
        background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Must run after rootView is inflated, since every lookup goes through it; each RecyclerView
     * gets its own LinearLayoutManager because one layout manager can serve only one RecyclerView.
     */
    private void initViews() {
        this.questionText = (TextView) this.rootView.findViewById(R.id.tv_poll_question);
        this.questionNumberText = (TextView) this.rootView.findViewById(R.id.tv_question_number);
        this.nextButton = (Button) this.rootView.findViewById(R.id.button_next);
        this.previousButton = (Button) this.rootView.findViewById(R.id.button_previous);
        this.loadingBar = (ProgressBar) this.rootView.findViewById(R.id.pb_loading);
        final TextView notAvailableText = (TextView) this.rootView.findViewById(R.id.tv_polls_not_available);
        this.answerLayout = (RelativeLayout) this.rootView.findViewById(R.id.rel_poll_answer);
        this.optionsRecycler = (RecyclerView) this.rootView.findViewById(R.id.recycler_view_options);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.optionsRecycler.setLayoutManager(layoutManager);
        this.votesText = (TextView) this.rootView.findViewById(R.id.tv_poll_question_votes);
        this.timerProgress = (ProgressBar) this.rootView.findViewById(R.id.progressbarCircle);
        this.timerText = (TextView) this.rootView.findViewById(R.id.tvTimeCount);
        // The not-available message is hidden here, and it is held only in this local, so nothing
        // else in the class shows it again.
        notAvailableText.setVisibility(View.GONE);
        notAvailableText.setText(Translations.translate(PollTextKeys.POLLS_NOT_AVAILABLE));
        this.nextButton.setText(Translations.translate(PollTextKeys.NEXT));
        this.previousButton.setText(Translations.translate(PollTextKeys.PREVIOUS));
        this.coloredOptionsRecycler = (RecyclerView) this.rootView.findViewById(R.id.recycler_view_option_with_color);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity());
        this.coloredOptionsRecycler.setLayoutManager(linearLayoutManager);
        this.pieChart = (PieChartView) this.rootView.findViewById(R.id.pie_chart_view);
        this.autoRefreshText = (TextView) this.rootView.findViewById(R.id.tv_auto_refresh);
    }

    /**
     * Starts the first load with the spinner shown, applies theme colours to the texts and
     * buttons, and registers this fragment as the click listener for both buttons.
     */
    private void setupContent() {
        this.loadQuestions(this.pollId, true);
        ViewUtils.styleText(this.questionText);
        ViewUtils.styleText(this.questionNumberText);
        ViewUtils.styleText(this.votesText);
        ViewUtils.setViewColor(R.id.tv_poll_question_votes, Translations.getColor("buttonBackgroundColor"), this.rootView);
        ViewUtils.setButtonTextColor(R.id.button_next, Translations.getColor("textcolorButtons"), this.nextButton);
        this.tintDrawable(this.nextButton.getBackground(), Translations.getColor("buttonBackgroundColor"));
        this.nextButton.setOnClickListener(this);
        ViewUtils.setButtonTextColor(R.id.button_previous, Translations.getColor("textcolorButtons"), this.previousButton);
        this.tintDrawable(this.previousButton.getBackground(), Translations.getColor("buttonBackgroundColor"));
        this.previousButton.setOnClickListener(this);
        // The first countdown starts at once, while the first load may still be running.
        this.startTimer(this.refreshSeconds);
        this.autoRefreshText.setText(Translations.translate(PollTextKeys.AUTO_REFRESH));
    }

    /**
     * Builds the request from the event id, the poll id and the device language for that event,
     * then passes it to the loader in a Bundle so onCreateLoader can read it back. With
     * showLoading false, as on timed refreshes, the current question stays visible while the new
     * data loads.
     */
    private void loadQuestions(final String votingPollId, final boolean showLoading) {
        if (showLoading) {
            this.answerLayout.setVisibility(View.GONE);
            this.loadingBar.setVisibility(View.VISIBLE);
        }
        final List<ParcelableNameValuePair> parcelableNameValuePairs = new ArrayList<ParcelableNameValuePair>();
        parcelableNameValuePairs.add(new ParcelableNameValuePair("eventid", EventSession.getInstance().getEventId()));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("votingpollid", votingPollId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(this.getActivity(), EventSession.getInstance().getEventId())));
        final VotingRequestObject votingRequestObject = new VotingRequestObject(parcelableNameValuePairs, true);
        final AsyncInputOperations asyncInputOperations = new AsyncInputOperations(200004, votingRequestObject);
        asyncInputOperations.setQuery("Select * from votingpollquestions where votingpollid = " + votingPollId);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("votingRequestObject", asyncInputOperations);
        // restartLoader replaces an existing loader so the new bundle is used, whereas initLoader
        // would keep an existing loader with its old arguments; forceLoad then starts the load in
        // either branch.
        if (this.getActivity().getSupportLoaderManager().getLoader(200004) != null) {
            this.getActivity().getSupportLoaderManager().restartLoader(200004, bundle, this).forceLoad();
        } else {
            this.getActivity().getSupportLoaderManager().initLoader(200004, bundle, this).forceLoad();
        }
    }

    /**
     * Cancels any running countdown first so two timers never tick at once, then sets the progress
     * maximum to the same seconds count that onTick reports.
     */
    private void startTimer(final int seconds) {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timeLeftMillis = seconds * 1000;
        this.timerProgress.setMax(seconds);
        this.startCountdown();
    }

    /**
     * Keeps the new timer in the timer field so that startTimer and onDestroyView can cancel it;
     * it ticks once a second from timeLeftMillis.
     */
    private void startCountdown() {
        this.timer = new CountDownTimer(this.timeLeftMillis, 1000L) {
            public void onTick(final long millisUntilFinished) {
                // Truncates to whole seconds: 29500 ms gives 29, shown as 00:29 with progress 29,
                // and 90 seconds would read 01:30.
                final long secondsLeft = millisUntilFinished / 1000L;
                PollAnswerFragment.this.timerProgress.setProgress((int) secondsLeft);
                PollAnswerFragment.this.timerText.setText(String.format("%02d", secondsLeft / 60L) + ":" + String.format("%02d", secondsLeft % 60L));
            }

            public void onFinish() {
                // Restart the countdown and reload the questions shortly after
                PollAnswerFragment.this.startTimer(PollAnswerFragment.this.refreshSeconds);
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        PollAnswerFragment.this.loadQuestions(PollAnswerFragment.this.pollId, false);
                    }
                };
                // The reload is posted 100 ms later instead of run inside onFinish; the pending
                // post is dropped in onDestroyView by removeCallbacksAndMessages.
                PollAnswerFragment.this.handler.postDelayed(runnable, 100L);
            }
        }.start();
    }

    /**
     * Fills the number label, question text and vote count for the question at index, then builds
     * both adapters on the same option list and shows only one of them. The index must lie within
     * the list: onLoadFinished clamps it and onClick bounds it.
     */
    private void showQuestion(final List<PollQuestion> questions, final int index, final int total) {
        // The index is zero-based, so the label shows index + 1, e.g. index 0 of 5 reads "1 <of> 5".
        this.questionNumberText.setText((index + 1) + " " + Translations.translate(PollTextKeys.OF) + " " + total);
        List<Option> options = questions.get(index).getOptions();
        this.questionText.setText(questions.get(index).getQuestion());
        this.votesText.setText(questions.get(index).getVoteCount() + " " + Translations.translate(PollTextKeys.VOTES));
        final PollResultAdapter adapter = new PollResultAdapter(options, this.getActivity(), this.getActivity());
        final OptionAdapter optionAdapter = new OptionAdapter(options, this.getActivity());
        // The comparison ignores case, so "Pie" or "PIE" also selects the chart; every other type
        // uses the plain result list.
        if (this.poll.getChartType().equalsIgnoreCase("pie")) {
            this.pieChart.setVisibility(View.VISIBLE);
            this.pieChart.setContentDescription("Pie Chart");
            this.coloredOptionsRecycler.setVisibility(View.VISIBLE);
            this.optionsRecycler.setVisibility(View.GONE);
            this.coloredOptionsRecycler.setAdapter(optionAdapter);
            this.coloredOptionsRecycler.setNestedScrollingEnabled(false);
            final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
            for (final Option option : options) {
                // Percentages come either as decimals or as whole numbers
                float floatValue = 0.0f;
                int intValue = 0;
                // The percent sign is dropped before parsing, so "42.5%" goes through parseFloat
                // as 42.5 and "40%" goes through parseInt as 40.
                final String percentage = option.getPercentage().replace("%", "");
                if (percentage.contains(".")) {
                    floatValue = Float.parseFloat(percentage);
                } else {
                    intValue = Integer.parseInt(percentage);
                }
                // A whole-number value is carried into floatValue, so both forms reach the same
                // check below.
                if (floatValue == 0.0f && intValue > 0) {
                    floatValue = (float) intValue;
                }
                // An option at 0 percent gets no slice, so the chart draws only non-zero shares.
                // Each slice takes its option's colour string through Color.parseColor.
                if (floatValue > 0.0f) {
                    slices.add(new PieSlice(floatValue, Color.parseColor(option.getColor())));
                }
            }
            this.pieChart.setData(slices);
            this.pieChart.refresh(true);
        } else {
            this.pieChart.setVisibility(View.GONE);
            this.coloredOptionsRecycler.setVisibility(View.GONE);
            this.optionsRecycler.setVisibility(View.VISIBLE);
            this.optionsRecycler.setAdapter(adapter);
            this.optionsRecycler.setNestedScrollingEnabled(false);
        }
    }

    /**
     * pollId is already set here because onCreateView runs before onActivityCreated; the poll id
     * is sent in the tracking record.
     */
    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        ContentUtils.track(this, ContentUtils.buildTrackingData("105", "detail", this.pollId));
    }

    /**
     * Reads the arguments before initViews and setupContent, because the first load needs pollId
     * and showQuestion later needs poll; the arguments must hold "pollid" and "poll".
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_poll_answer, viewGroup, false);
        this.pollId = this.getArguments().getString("pollid");
        this.poll = (PollObject) this.getArguments().getParcelable("poll");
        this.initViews();
        this.setupContent();
        return this.rootView;
    }

    /**
     * The timer is cancelled first so that no later onFinish can post a new reload; the view
     * fields are then nulled so the fragment holds no views past this point.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.timer.cancel();
        this.handler.removeCallbacksAndMessages(null);
        this.nextButton = null;
        this.previousButton = null;
        this.timerProgress = null;
        this.questionText = null;
        this.questionNumberText = null;
        this.loadingBar = null;
        this.votesText = null;
        this.timerText = null;
        this.timerProgress = null;
        this.optionsRecycler = null;
        this.coloredOptionsRecycler = null;
        this.pieChart = null;
        this.autoRefreshText = null;
        this.answerLayout = null;
        this.rootView = null;
        loadingView = null;
    }

    /**
     * Recovers the request that loadQuestions stored in the bundle and hands it to a
     * ResponseLoader with a PollQuestionsHandler bound to this fragment; without a bundle the
     * loader gets a null request.
     */
    @Override
    public Loader<Object> onCreateLoader(final int n, final Bundle bundle) {
        AsyncInputOperations asyncInputOperations = null;
        if (bundle != null) {
            asyncInputOperations = (AsyncInputOperations) bundle.getParcelable("votingRequestObject");
        }
        return new ResponseLoader<>(this.getActivity(), new PollQuestionsHandler(this), asyncInputOperations);
    }

    /**
     * Only the poll-questions loader id is handled. The spinner is hidden and the answer area
     * shown before the result is checked, so this happens even when the load fails. A status of
     * "200" or "dbsuccess" with no error replaces questions with the returned data. A missing
     * status or a present error shows a load-error Snackbar, and a null result changes nothing
     * further.
     */
    @Override
    public void onLoadFinished(final Loader<Object> loader, final Object o) {
        if (loader.getId() == 200004) {
            this.loadingBar.setVisibility(View.GONE);
            this.answerLayout.setVisibility(View.VISIBLE);
            if (o != null) {
                final VotingResponseObject status = (VotingResponseObject) o;
                if (status.getStatus() != null && status.getError() == null) {
                    if (status.getStatus().equalsIgnoreCase("200") || status.getStatus().equalsIgnoreCase("dbsuccess")) {
                        this.questions = (List<PollQuestion>) status.getData();
                        if (this.questions.size() > 0) {
                            // currentIndex is kept across timed reloads, so the user stays on the
                            // same question while its counts refresh, or the last one left.
                            if (this.currentIndex >= this.questions.size()) this.currentIndex = this.questions.size() - 1;
                            // totalQuestions is assigned inside the argument list, so later button
                            // presses use the new count.
                            this.showQuestion(this.questions, this.currentIndex, this.totalQuestions = this.questions.size());
                            // On the first question the previous button is greyed and made
                            // unclickable; the next button is left as it is.
                            if (this.currentIndex == 0) {
                                this.tintDrawable(this.previousButton.getBackground(), ContextCompat.getColor(this.getActivity(), R.color.grey));
                                this.previousButton.setClickable(false);
                            }
                        }
                        // With a single question both navigation buttons are hidden; with an empty
                        // list no question is drawn at all.
                        if (this.questions.size() == 1) {
                            this.nextButton.setVisibility(View.GONE);
                            this.previousButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A duration of 0 is Snackbar.LENGTH_LONG.
                    final Snackbar snackbar = Snackbar.make(this.rootView, Translations.translate(PollTextKeys.LOAD_ERROR), 0);
                    snackbar.show();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Object> loader) {
    }

    /**
     * Moves currentIndex by one and redraws the question. Each button is re-enabled and re-tinted
     * when the other one moves, and is greyed and disabled at its own end of the list. For
     * example, with 3 questions, pressing next from index 1 shows index 2, then greys next because
     * 2 equals 3 - 1.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.button_next: {
                if (++this.currentIndex < this.totalQuestions) {
                    this.nextButton.setClickable(true);
                    this.showQuestion(this.questions, this.currentIndex, this.totalQuestions);
                    this.previousButton.setClickable(true);
                    this.tintDrawable(this.previousButton.getBackground(), Translations.getColor("buttonBackgroundColor"));
                    if (this.currentIndex == this.totalQuestions - 1) {
                        this.tintDrawable(this.nextButton.getBackground(), ContextCompat.getColor(this.getActivity(), R.color.grey));
                        this.nextButton.setClickable(false);
                    }
                    break;
                }
                break;
            }
            case R.id.button_previous: {
                // The index never drops below 0, so pressing previous at the first question
                // redraws it and keeps previous greyed.
                if (this.currentIndex > 0) {
                    --this.currentIndex;
                }
                if (this.currentIndex >= 0) {
                    this.previousButton.setClickable(true);
                    this.showQuestion(this.questions, this.currentIndex, this.totalQuestions);
                    this.nextButton.setClickable(true);
                    this.tintDrawable(this.nextButton.getBackground(), Translations.getColor("buttonBackgroundColor"));
                    if (this.currentIndex == 0) {
                        this.tintDrawable(this.previousButton.getBackground(), ContextCompat.getColor(this.getActivity(), R.color.grey));
                        this.previousButton.setClickable(false);
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Binds each option to a row with a coloured circle and either its text or its image, and
     * serves as the key under the pie chart; it keeps the list passed in rather than the empty
     * list it first creates.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionHolder> {
        private List<Option> options;

        public OptionAdapter(final List<Option> options, final Context context) {
            this.options = new ArrayList<Option>();
            this.options = options;
        }

        @Override
        public OptionHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.poll_result_option_with_color, viewGroup, false);
            return new OptionHolder(inflate);
        }

        @Override
        public void onBindViewHolder(final OptionHolder optionHolder, final int n) {
            final Option option = this.options.get(n);
            // The cast needs the circle_option_color background that OptionHolder sets to be a
            // GradientDrawable. The fill and the 2-pixel stroke both take the option colour, which
            // Color.parseColor must accept, such as "#RRGGBB".
            final GradientDrawable gradientDrawable = (GradientDrawable) optionHolder.colorView.getBackground();
            final String color = option.getColor();
            gradientDrawable.setColor(Color.parseColor(color));
            gradientDrawable.setStroke(2, Color.parseColor(color));
            // The type "text", in any case, shows the text; any other type shows the image view
            // and loads the image only when a URL is present.
            if (option.getType().equalsIgnoreCase("text")) {
                optionHolder.textView.setVisibility(View.VISIBLE);
                optionHolder.imageView.setVisibility(View.GONE);
                optionHolder.textView.setText(option.getText());
            }
            else {
                optionHolder.imageView.setVisibility(View.VISIBLE);
                optionHolder.imageView.setContentDescription("general_label_image");
                optionHolder.textView.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(option.getImageUrl())) {
                    ImageLoader.loadImage(option.getImageUrl(), optionHolder.imageView);
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.options.size();
        }

        /**
         * Looks up the row's three views once per inflated row and gives the colour view its
         * circle background, which onBindViewHolder then recolours.
         */
        class OptionHolder extends RecyclerView.ViewHolder
        {
            private View colorView;
            private TextView textView;
            private ImageView imageView;

            public OptionHolder(final View view) {
                super(view);
                this.colorView = view.findViewById(R.id.image_view_option_color);
                this.colorView.setBackgroundResource(R.drawable.circle_option_color);
                this.textView = (TextView) view.findViewById(R.id.text_view_option);
                this.imageView = (ImageView) view.findViewById(R.id.image_view_option);
            }
        }
    }
}
