/*
 * Shows a list of polls as cards in a RecyclerView and keeps each card's buttons and countdown in
 * step with the clock. For every row, computeState reads the poll's start and end times in the
 * event's time zone, along with its status, results and vote flags, and returns a PollState that
 * names the state and the buttons, message and label to show. onBindViewHolder turns that
 * PollState into view visibility, participant avatars, tags and click listeners. Holders for polls
 * that have not started are kept in boundHolders, and a Timer posts refreshRunnable to the Handler
 * each second to update their countdowns. Button taps go through onClick, which opens voting or
 * results either through a launcher URL or a native screen.
 */
package app.polls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.modules.voting.Participant;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.PollTextKeys;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.RoundedImageView;

import session.UserSession;
import database.Database;
import localization.Translations;
import web.ResultsActivity;
import web.WebLauncher.IntentBuilder;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The adapter is its own click listener for all three kinds of poll button, and onClick tells them
 * apart by view id.
 */
public class PollListAdapter extends RecyclerView.Adapter<PollListAdapter.PollViewHolder> implements View.OnClickListener {
    /**
     * Read for the row count and for each bind. updatePolls swaps this reference for a new list.
     */
    private List<PollObject> polls;
    /**
     * Holds the same activity as the activity field; it is used for the connectivity check, for
     * colours and to create the dot TextViews.
     */
    private Context context;
    private FragmentActivity activity;
    /**
     * Stays null until onAttachedToRecyclerView runs. onClick uses it as the Snackbar anchor and
     * to reach the layout manager, so clicks assume the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Read in the PollViewHolder constructor to pick which combined vote/result button a row uses.
     */
    private boolean agendaMode;
    /**
     * The values "103" and "10" switch rows to a full-size layout with page dots, and "103" also
     * skips the refresh timer. The value must not be null, because it is compared with
     * equalsIgnoreCase.
     */
    private String pageType;
    /**
     * Held weakly, so the adapter does not keep the listener alive. onClick checks both the
     * reference and its target before calling it.
     */
    private WeakReference<PollListener> listener;
    /**
     * Read once at construction. When true, voting and results open through a launcher URL and
     * participant info is hidden on every row.
     */
    private boolean useLauncher;
    /**
     * Stays null when pageType is "103", and becomes null again after stopRefreshTimer.
     */
    private Timer refreshTimer;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter. The timer
     * thread posts to it, so refreshRunnable runs on that thread and not on the timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Contains only holders that currently show a not-started poll. onBindViewHolder removes and
     * re-adds them, and refreshRunnable walks them each second.
     */
    private volatile List<PollViewHolder> boundHolders = new ArrayList<>();

    // Updates the countdown of polls that have not started yet; refreshes the list once one has.
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Each holder in this list had its itemView tag set to its poll when it was bound, so
            // the cast below always finds a PollObject.
            for (PollViewHolder boundHolder : boundHolders) {
                synchronized (boundHolder) {
                    PollObject poll = (PollObject) boundHolder.itemView.getTag();
                    // State is recomputed against the current clock, so a poll whose start time
                    // has passed no longer reports "notStarted".
                    PollState state = computeState(poll);
                    String status = state.getState();
                    if (status.equalsIgnoreCase("notStarted")) {
                        // true makes the countdown measure the time left until the poll's start.
                        boundHolder.refreshCountdown(boundHolder, true);
                    } else {
                        // A full rebind lets the poll that just changed state get its open or
                        // closed layout. removeRefreshCallbacks only drops posts that are already
                        // queued; the Timer keeps posting every second.
                        notifyDataSetChanged();
                        removeRefreshCallbacks();
                    }
                }
            }
        }
    };

    /**
     * pageType must be non-null. The timer starts before agendaMode and listener are assigned, but
     * its first tick comes 1000 ms later.
     */
    public PollListAdapter(List<PollObject> polls, PollListener listener, FragmentActivity activity, String pageType, boolean agendaMode) {
        this.polls = polls;
        this.context = activity;
        this.activity = activity;
        this.pageType = pageType;
        // Rows for page type "103" get no refresh timer, so their countdowns are drawn only at
        // bind time.
        if(!pageType.equalsIgnoreCase("103")) {
            startRefreshTimer();
        }
        this.agendaMode = agendaMode;
        this.listener = new WeakReference<>(listener);
        // Module "110" is the same module id that openResults and openVoting look up in the
        // launchers table.
        this.useLauncher = FeatureFlags.isModuleEnabled("110");
    }

    /**
     * This builds a fresh formatter on every call, because the pattern needs the event's record to
     * choose a zone. With no "timezone" value stored for the event, times are read as UTC. With a
     * value, they are read in that zone.
     */
    private DateFormat createDateFormat() {
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        // The events row is looked up again on every call. computeState and refreshCountdown both
        // call this method, once per row on bind and once per not-started holder on each tick.
        // Java maps an unknown zone ID to GMT.
        String timeZone = Database.getFirst("events", "id", EventSession.getInstance().getEventId()).getValue("timezone");
        if(!StringUtils.hasValue(timeZone)) {
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return dateTimeFormat;
    }

    // Derives the poll's state and which button, message and status label to show.
    private PollState computeState(PollObject poll) {
        String startTimeString = poll.getStartTime();
        String endTimeString = poll.getEndTime();
        DateFormat dateTimeFormat = createDateFormat();
        boolean isOpen = false;
        boolean isClosed = false;

        // The all-zero timestamp marks a poll with no schedule. For such a poll only the status
        // decides: "0" means closed, and any other value means open.
        if (!startTimeString.equalsIgnoreCase("0000-00-00 00:00:00") && !endTimeString.equalsIgnoreCase("0000-00-00 00:00:00")) {
            Date startTime = null;
            Date endTime = null;

            try {
                startTime = dateTimeFormat.parse(startTimeString);
                endTime = dateTimeFormat.parse(endTimeString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long start = startTime.getTime();
            long end = endTime.getTime();
            long currentTime = System.currentTimeMillis();

            // A status of "0" closes the poll whatever its times say.
            if (!poll.getStatus().equalsIgnoreCase("0")) {
                // Example with start 10:00 and end 11:00. At 09:59, currentTime - start is at most
                // 0 and currentTime is not past the end, so neither flag is set and the state is
                // "notStarted". At 10:30 both differences are positive, so the else branch sets
                // isOpen. At 11:01 currentTime - end is positive, so isClosed is set. When the
                // clock equals start exactly, the first test fails and the poll is open.
                if (start != currentTime && (currentTime - start <= 0 || end - currentTime <= 0)) {
                    if (currentTime -end > 0) {
                        isClosed = true;
                    }
                } else {
                    isOpen = true;
                }
            } else {
                isClosed = true;
            }

        } else if (!poll.getStatus().equalsIgnoreCase("0")) {
            isOpen = true;
        } else {
            isClosed = true;
        }

        // The three flags come from showResults, allowRevote and hasVoted, each checked against
        // "1". The branches below are written in terms of these flags, not their names.
        boolean isActive = poll.getShowResults().equalsIgnoreCase("1");
        boolean isAdmin = poll.getAllowRevote().equalsIgnoreCase("1");
        boolean hasAccess = poll.getHasVoted().equalsIgnoreCase("1");

        PollState state = new PollState();

        // Only one of isOpen and isClosed is ever set. When neither is, the state is "notStarted"
        // and no button, message or label is filled in; onBindViewHolder draws that case on its
        // own.
        if (isOpen) {
            state.setState("open");
        } else if (isClosed) {
            state.setState("close");
        } else {
            state.setState("notStarted");
        }

        if (isOpen) {
            // With allowRevote not "1" and results shown, the combined button always appears. It
            // reads VIEW_RESULT for a user who has voted and VOTE for one who has not. With
            // results hidden, a user who has voted gets a disabled card.
            if (!isAdmin) {
                if (isActive) {
                    if (hasAccess) {
                        state.setShowVoteButton(true);
                        state.setMessage(Translations.getText(PollTextKeys.VIEW_RESULT));
                        state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN_VOTED));
                    } else {
                        state.setShowVoteButton(true);
                        state.setMessage(Translations.getText(PollTextKeys.VOTE));
                        state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN));
                    }
                } else if (!isActive) {
                    if (hasAccess) {
                        state.setShowVoteButton(false);
                        state.setDisabled(true);
                        state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN_VOTED));
                    } else {
                        state.setShowVoteButton(true);
                        state.setMessage(Translations.getText(PollTextKeys.VOTE));
                        state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN));
                    }
                }
            } else if (isActive) {
                if (hasAccess) {
                    state.setShowVoteButton(false);
                    state.setShowResultButton(true);
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN_VOTED));
                } else {
                    state.setShowVoteButton(true);
                    state.setMessage(Translations.getText(PollTextKeys.VOTE));
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN));
                }
            } else if (!isActive) {
                // With allowRevote "1" and results hidden, a user who has voted sees VOTE_NOW.
                // onClick treats VOTE_NOW like VOTE, so that user can vote again.
                state.setShowVoteButton(true);
                if (hasAccess) {
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN_VOTED));
                    state.setMessage(Translations.getText(PollTextKeys.VOTE_NOW));
                } else {
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_OPEN));
                    state.setMessage(Translations.getText(PollTextKeys.VOTE));
                }
            }
        } else if (isClosed) {
            // A closed poll offers only VIEW_RESULT, and only when results are shown. Otherwise
            // the card is disabled and has no button.
            if (isActive) {
                state.setShowVoteButton(true);
                state.setMessage(Translations.getText(PollTextKeys.VIEW_RESULT));
                if (hasAccess) {
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_CLOSED_VOTED));
                } else {
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_CLOSED));
                }
            } else if (!isActive) {
                state.setShowVoteButton(false);
                state.setDisabled(true);
                if (hasAccess) {
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_CLOSED_VOTED));
                } else {
                    state.setStatusLabel(Translations.getText(PollTextKeys.STATUS_CLOSED));
                }
            }
        }

        return state;
    }

    private void startRefreshTimer() {
        // The timer first fires after 1000 ms and then every 1000 ms on its own thread. Each tick
        // only posts refreshRunnable, so view work stays on the Handler's thread.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(refreshRunnable);
            }
        }, 1000, 1000);
    }

    public void stopRefreshTimer() {
        // Call this only while a timer exists: refreshTimer is null for page type "103" and after
        // an earlier call.
        refreshTimer.cancel();
        refreshTimer = null;
    }

    private void openResults(PollObject poll) {
        if (useLauncher) {
            // The launcher URL is the mobileurl of the launchers row for the current event and
            // module "110", or "" when that value is absent.
            String mobileUrlLaunchParams = Database.getFirstWhere("launchers",
                    "eventid = ? AND moduletypeid = ?", new String[]{EventSession.getInstance().getEventId(), "110"})
                    .getValueOrDefault("mobileurl", "");
            // String.replace changes every "?". For example, "base?t=1" with poll id 42 becomes
            // "base/votingpollresults/42?t=1". A URL without "?" passes through unchanged.
            mobileUrlLaunchParams = mobileUrlLaunchParams.replace("?", "/votingpollresults/" + poll.getId() + "?");
            Intent intent = new IntentBuilder(activity, ResultsActivity.class, mobileUrlLaunchParams).withSession().withToolbar().build();
            Navigator.open(activity, intent, Navigator.LAUNCHER_PAGE, poll.getTitle());
        } else {
            // On the native path, the poll id and the whole PollObject travel as extras, so
            // PollObject must be a type that putExtra accepts, such as Serializable or Parcelable.
            Intent i = new Intent();
            i.putExtra("pollid", poll.getId());
            i.putExtra("poll", poll);
            Navigator.open(activity, i, Navigator.POLL_RESULTS, Translations.getText(PollTextKeys.RESULTS));
        }
    }

    private void openVoting(PollObject poll) {
        if (useLauncher) {
            String mobileUrlLaunchParams = Database.getFirstWhere("launchers",
                    "eventid = ? AND moduletypeid = ?", new String[]{EventSession.getInstance().getEventId(), "110"})
                    .getValueOrDefault("mobileurl", "");
            // Same rewrite as in openResults but with the "/votenow/" segment. For example,
            // "base?t=1" with poll id 42 becomes "base/votenow/42?t=1".
            mobileUrlLaunchParams = mobileUrlLaunchParams.replace("?", "/votenow/" + poll.getId() + "?");
            Intent intent = new IntentBuilder(activity, ResultsActivity.class, mobileUrlLaunchParams).withSession().withToolbar().build();
            // Unlike openResults, the launcher path here opens through openWithClass and names
            // ResultsActivity directly.
            Navigator.openWithClass(activity, intent, ResultsActivity.class, poll.getTitle());
        } else {
            Intent i = new Intent();
            i.putExtra("pollid", poll.getId());
            i.putExtra("poll", poll);
            Navigator.open(activity, i, Navigator.POLL_VOTE, poll.getTitle());
        }
    }

    public void updatePolls(List<PollObject> polls) {
        // clear() empties the list the adapter held before the reference is replaced. Passing that
        // same list instance back would therefore leave the adapter empty, and whoever handed in
        // the old list sees it cleared.
        this.polls.clear();
        this.polls = polls;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // When offline, no button does anything except show the Snackbar.
        if (NetworkUtils.isConnected(context)) {
            // Not-started rows clear the combined button's tag at bind time, so a tap from such a
            // button stops here.
            if (view.getTag() == null) return;
            PollObject poll = (PollObject) view.getTag();
            // All three ids handled below are Buttons, which the cast relies on.
            Button clickedButton = (Button) view;
            switch (view.getId()) {
                case R.id.button_view_result: {
                    LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
                    layoutManager.findFirstVisibleItemPosition();
                    openResults(poll);
                } break;
                case R.id.button_vote_now:
                case R.id.button_vote_now_or_view_result_agenda:
                case R.id.button_vote_now_or_view_result: {
                    LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
                    layoutManager.findLastVisibleItemPosition();

                    // The route is chosen by comparing the button's current text with the
                    // translated VOTE and VOTE_NOW strings. Any other label, such as VIEW_RESULT,
                    // opens results. The voteNowButton always carries VOTE_NOW, so it takes the
                    // voting path.
                    if(clickedButton.getText().toString().equalsIgnoreCase(Translations.getText(PollTextKeys.VOTE)) || clickedButton.getText().toString().equalsIgnoreCase(Translations.getText(PollTextKeys.VOTE_NOW))) {
                        if (UserSession.isLoggedIn()) {
                            openVoting(poll);
                        } else {
                            // A logged-out user is handed to the listener to sign in. If the
                            // listener is gone, the tap is ignored.
                            if (listener != null && listener.get() != null) {
                                listener.get().onLoginRequired();
                            } else {
                                return;
                            }
                        }
                    } else {
                        openResults(poll);
                    }
                } break;
            }
        } else {
            // recyclerView serves as the Snackbar's anchor view.
            Snackbar snackbar = Snackbar.make(recyclerView, Translations.getText(PollTextKeys.NO_CONNECTION), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Declared as an inner class so its constructor can read the adapter's agendaMode and
     * pageType. The five avatar slots are fixed views that onBindViewHolder shows or hides.
     */
    public class PollViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout pollItemLayout;

        private CardView card;
        private TextView titleView, statusView, participantCountView, timeView, liveLabel;
        private Button voteOrResultButton, voteNowButton, viewResultButton;
        private LinearLayout voteButtonsLayout, participantImagesLayout;
        private View personOne, personTwo, personThree, personFour, personFive;
        private RoundedImageView personOneImage, personTwoImage, personThreeImage, personFourImage, personFiveImage;
        private TextView personOneInitial, personTwoInitial, personThreeInitial, personFourInitial, personFiveInitial, moreDotsLabel;
        private LinearLayout dotsLayout;
        /**
         * Rebuilt by bindDots on every bind for page types "103" and "10" when there is more than
         * one poll.
         */
        private TextView[] dots;


        public PollViewHolder(View view) {
            super(view);
            pollItemLayout = (LinearLayout) view.findViewById(R.id.linear_poll_item);
            dotsLayout = (LinearLayout) view.findViewById(R.id.ll_dots_inside);

            liveLabel = (TextView) view.findViewById(R.id.tv_live_polling);
            card = (CardView) view.findViewById(R.id.card_view_polls);
            // This background is set first for every row. For "103" it is then replaced by a plain
            // white colour, and the other branches set it again.
            card.setBackgroundResource(R.drawable.poll_top_background);

            titleView = (TextView) view.findViewById(R.id.tv_poll_title);
            timeView = (TextView) view.findViewById(R.id.tv_poll_time);
            statusView = (TextView) view.findViewById(R.id.tv_poll_status);
            participantCountView = (TextView) view.findViewById(R.id.tv_poll_participant_count);
            // Only the chosen one of the two combined buttons is wired up. onClick accepts both
            // ids, so either layout works.
            if(agendaMode){
                voteOrResultButton = (Button) view.findViewById(R.id.button_vote_now_or_view_result_agenda);
            } else {
                voteOrResultButton = (Button) view.findViewById(R.id.button_vote_now_or_view_result);
            }

            voteNowButton = (Button) view.findViewById(R.id.button_vote_now);
            viewResultButton = (Button) view.findViewById(R.id.button_view_result);
            voteButtonsLayout = (LinearLayout) view.findViewById(R.id.linear_vote_now_and_view_result);
            participantImagesLayout = (LinearLayout) view.findViewById(R.id.linear_layout_participant_images);
            personOne = view.findViewById(R.id.people_pic_one);
            // Each person view contains the same child ids, so the image and initial lookups are
            // scoped to that person view and not to the whole row.
            personOneImage = (RoundedImageView) personOne.findViewById(R.id.rounded_image_participant);
            personOneInitial = (TextView) personOne.findViewById(R.id.tv_profile_initial);
            personTwo = view.findViewById(R.id.people_pic_two);
            personTwoImage = (RoundedImageView) personTwo.findViewById(R.id.rounded_image_participant);
            personTwoInitial = (TextView) personTwo.findViewById(R.id.tv_profile_initial);
            personThree = view.findViewById(R.id.people_pic_three);

            personThreeImage = (RoundedImageView) personThree.findViewById(R.id.rounded_image_participant);
            personThreeInitial = (TextView) personThree.findViewById(R.id.tv_profile_initial);
            personFour = view.findViewById(R.id.people_pic_four);
            personFourImage = (RoundedImageView) personFour.findViewById(R.id.rounded_image_participant);
            personFourInitial = (TextView) personFour.findViewById(R.id.tv_profile_initial);
            personFive = view.findViewById(R.id.people_pic_five);
            personFiveImage = (RoundedImageView) personFive.findViewById(R.id.rounded_image_participant);
            personFiveInitial = (TextView) personFive.findViewById(R.id.tv_profile_initial);
            moreDotsLabel = (TextView) view.findViewById(R.id.tv_dots);
            view.findViewById(R.id.separator);
            // For "103", the row fills its parent, shows the dots and a centred live label, and
            // dims the status text to half opacity.
            if(pageType.equalsIgnoreCase("103")) {
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                dotsLayout.setVisibility(View.VISIBLE);
                liveLabel.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) liveLabel.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                liveLabel.setLayoutParams(layoutParams);

                liveLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);

                statusView.setAlpha(0.5f);
                statusView.setGravity(Gravity.CENTER_HORIZONTAL);
                participantCountView.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackgroundColor(Color.parseColor("#FFFFFF"));

            } else if(pageType.equalsIgnoreCase("10")) {
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                dotsLayout.setVisibility(View.VISIBLE);
                card.setBackgroundResource(R.drawable.poll_top_background);

            } else {
                card.setBackgroundResource(R.drawable.poll_top_background);
            }


            // The three buttons must use GradientDrawable backgrounds, or these casts throw.
            // onBindViewHolder later recolours the same drawables for not-started and active rows.
            GradientDrawable voteOrResultShape = (GradientDrawable) voteOrResultButton.getBackground();
            GradientDrawable voteNowShape = (GradientDrawable) voteNowButton.getBackground();
            GradientDrawable viewResultShape = (GradientDrawable) viewResultButton.getBackground();
            int buttonBackgroundColor = Translations.getColor("buttonBackgroundColor");
            voteOrResultShape.setColor(buttonBackgroundColor);
            voteOrResultShape.setStroke(0, buttonBackgroundColor);
            voteNowShape.setColor(buttonBackgroundColor);
            voteNowShape.setStroke(0, buttonBackgroundColor);
            viewResultShape.setColor(buttonBackgroundColor);
            viewResultShape.setStroke(0, buttonBackgroundColor);
            voteNowButton.setText(Translations.getText(PollTextKeys.VOTE_NOW));
            viewResultButton.setText(Translations.getText(PollTextKeys.VIEW_RESULT));

            ViewUtils.applyFont(titleView);
            ViewUtils.applyFont(timeView);
            ViewUtils.applyFont(statusView);
            ViewUtils.applyFont(participantCountView);
            ViewUtils.applyFont(moreDotsLabel);
            ViewUtils.applyFont(liveLabel);
            liveLabel.setText(Translations.getText(PollTextKeys.LIVE_POLLING));
            liveLabel.setAlpha(0.5f);
            // These helpers find each view by id inside the row, so each id must exist in
            // polls_item.
            ViewUtils.setTextColor(R.id.tv_poll_title, Translations.getColor("textcolor"), view);
            ViewUtils.setTextColor(R.id.tv_poll_time, Translations.getColor("buttonBackgroundColor"), view);
            ViewUtils.setTextColor(R.id.tv_poll_status, Translations.getColor("textcolor"), view);
            ViewUtils.setTextColor(R.id.tv_poll_participant_count, Translations.getColor("textcolor"), view);
            ViewUtils.setTextColor(R.id.tv_dots, Translations.getColor("textcolor"), view);
            ViewUtils.setTextColor(R.id.tv_live_polling, Translations.getColor("textcolor"), view);
            ViewUtils.setBackgroundColor(R.id.separator, Translations.getColor("cellSeparator"), view);
            ViewUtils.setButtonTextColor(R.id.button_vote_now, Translations.getColor("textcolorButtons"), voteNowButton);
            ViewUtils.setButtonTextColor(R.id.button_view_result, Translations.getColor("textcolorButtons"), viewResultButton);
            ViewUtils.setButtonTextColor(R.id.button_vote_now_or_view_result, Translations.getColor("textcolorButtons"), voteOrResultButton);
            // Both combined-button ids are coloured through the one button this row actually uses.
            ViewUtils.setButtonTextColor(R.id.button_vote_now_or_view_result_agenda, Translations.getColor("textcolorButtons"), voteOrResultButton);
        }

        public void bindPoll(PollObject poll) {
        }


        /**
         * Callers pass this same holder. The poll is read from the holder's itemView tag, but the
         * countdown is drawn into this holder's timeView.
         */
        public void refreshCountdown(PollViewHolder holder, boolean beforePollOpen) {
            PollObject poll = (PollObject) holder.itemView.getTag();
            String startTime = "";
            String endTime = "";

            if (beforePollOpen) {
                // When counting to the start, only the start string is filled in and the end
                // string stays empty.
                startTime = poll.getStartTime();
            } else {
                endTime = poll.getEndTime();
                timeView.setVisibility(View.GONE);
            }

            DateFormat dateTimeFormat = createDateFormat();

            long startCountDown = 0;
            long endCountdown = 0;

            // With beforePollOpen true, parsing the empty end string throws ParseException.
            // startCountDown has already been assigned by then, so the catch keeps it.
            try {
                startCountDown = dateTimeFormat.parse(startTime).getTime() - System.currentTimeMillis();
                endCountdown = dateTimeFormat.parse(endTime).getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                endCountdown = 0;
            }

            long countdown = beforePollOpen ? startCountDown : endCountdown;

            // A countdown is drawn only while the start is still ahead. For example, start
            // 10:00:00 with now 09:58:30 gives 90000 ms, shown as "00:01:30".
            if (startCountDown > 0) {
                showCountdown(countdown);
            }
        }

        private void showCountdown(long ms) {
            // A time that has already passed leaves the text unchanged.
            if (ms <= 0) return;
            // Each unit is what is left after removing the larger units. For 93,784,000 ms: days =
            // 1; hours = 26 - 24 = 2; minutes = 1563 - 26*60 = 3; seconds = 93784 - 1563*60 = 4.
            // The result is "02:03:04" with the singular DAY label.
            int days = (int) TimeUnit.MILLISECONDS.toDays(ms);
            long hours = TimeUnit.MILLISECONDS.toHours(ms) - (days * 24);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.MILLISECONDS.toHours(ms) * 60;
            long sec = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MILLISECONDS.toMinutes(ms) * 60;

            String time = String.format("%02d:%02d:%02d", hours, minutes, sec);

            String dateLabel = "";
            // More than one day uses the DAYS text and exactly one day uses DAY. With no whole
            // days, the second branch shows only the clock part.
            if (days > 0) {
                if (days > 1) {
                    dateLabel = Translations.getText(PollTextKeys.DAYS);
                } else if (days == 1) {
                    dateLabel = Translations.getText(PollTextKeys.DAY);
                }

                // Html.fromHtml and toString turn any markup in the translated text into plain
                // text before it is formatted and set.
                CharSequence html = Html.fromHtml(Translations.getText(PollTextKeys.STARTS_IN) + " " + days + " " + dateLabel + " " + time);
                String result = DisplayUtils.formatText(html.toString());
                timeView.setText(result);
            } else {
                CharSequence html = Html.fromHtml(Translations.getText(PollTextKeys.STARTS_IN) + " " + time);
                String result = DisplayUtils.formatText(html.toString());
                timeView.setText(result);
            }
        }

    }


    /**
     * Draws one dot per poll in the whole list and colours the dot at current_position with
     * navbarColor, leaving the rest light grey. current_position must be below polls.size(). The
     * dot views are rebuilt from scratch on every bind.
     */
    private void bindDots(PollViewHolder holder, int current_position) {
        holder.dots = new TextView[polls.size()];

        LinearLayout dotsLayout = holder.dotsLayout;
        dotsLayout.removeAllViews();

        for (int i = 0; i < holder.dots.length; i++) {
            holder.dots[i] = new TextView(context);
            // The HTML entity renders as a single bullet character.
            holder.dots[i].setText(Html.fromHtml("&#8226;"));
            holder.dots[i].setTextSize(35);
            holder.dots[i].setTextColor(Color.parseColor("#EEEEEE"));
            dotsLayout.addView(holder.dots[i]);
        }

        if (holder.dots.length > 0) {
            holder.dots[current_position].setTextColor(Translations.getColor("navbarColor"));
        }
    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PollViewHolder holder = null;

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.polls_item, parent, false);
        ViewUtils.setTextColor(R.id.tv_poll_time, Translations.getColor("buttonBackgroundColor"), view);
        holder = new PollViewHolder(view);
        return holder;
    }

    public void removeRefreshCallbacks() {
        // Removes only posts of refreshRunnable that are already queued; the Timer keeps adding
        // new ones each second.
        handler.removeCallbacks(refreshRunnable);
    }

    // Shows the participant's picture, or their initials when there is none or it fails to load.
    private void bindParticipant(final Participant participant, final RoundedImageView imageView, final TextView initialView) {
        // A null URL or one made only of blanks goes straight to the initials branch.
        if (participant.getImageUrl() != null && participant.getImageUrl().trim().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);

            // Success needs no work because the image view was already made visible before
            // loading. Failure swaps back to the initials.
            ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
                @Override
                public void onFailure() {
                    imageView.setVisibility(View.GONE);
                    initialView.setVisibility(View.VISIBLE);
                    initialView.setText(StringUtils.getInitials(participant.getFirstName(), participant.getLastName()));
                }

                @Override
                public void onSuccess() {
                }
            };

            ImageLoader.loadImage(participant.getImageUrl(), imageView, callback);
        } else {
            imageView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            initialView.setText(StringUtils.getInitials(participant.getFirstName(), participant.getLastName()));
        }
    }

    @Override
    public void onBindViewHolder(final PollViewHolder holder, final int position) {
        PollObject poll = polls.get(position);
        List<Participant> participants = poll.getParticipants();
        holder.titleView.setText(poll.getTitle());

        PollState pollState = computeState(poll);

        // Hidden parts use GONE normally. For page types "103" and "10" they use INVISIBLE, so the
        // full-size card keeps its space.
        int liveViewVisibleState = View.GONE;
        if(pageType.equalsIgnoreCase("103") || pageType.equalsIgnoreCase("10")){
            liveViewVisibleState = View.INVISIBLE;

            // Dots are drawn only when there is more than one poll.
            if(polls.size() > 1) {
                bindDots(holder, position);
            }
        }

        // Only a holder that shows a poll not started yet stays in boundHolders for the countdown.
        boundHolders.remove(holder);
        // "open" and "close" both take the default branch. Only "notStarted" has its own layout.
        switch (pollState.getState()) {
            case "notStarted":
                holder.statusView.setVisibility(liveViewVisibleState);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.participantCountView.setVisibility(liveViewVisibleState);
                holder.participantImagesLayout.setVisibility(liveViewVisibleState);
                holder.voteButtonsLayout.setVisibility(View.GONE);
                holder.voteOrResultButton.setVisibility(View.VISIBLE);

                // A not-started row shows a VOTE button in the disabled colour with no tag and no
                // listener, so tapping it does nothing. The itemView tag carries the poll for
                // refreshRunnable instead.
                holder.voteOrResultButton.setText(Translations.getText(PollTextKeys.VOTE));

                GradientDrawable shape = (GradientDrawable) holder.voteOrResultButton.getBackground();
                shape.setColor(ContextCompat.getColor(context, R.color.disable_button));
                shape.setStroke(1, ContextCompat.getColor(context, R.color.disable_button));

                holder.itemView.setTag(poll);
                holder.voteOrResultButton.setTag(null);

                holder.voteOrResultButton.setOnClickListener(null);

                holder.bindPoll(poll);
                // The countdown is drawn right away so the text appears without waiting for the
                // first timer tick.
                holder.refreshCountdown(holder, true);

                boundHolders.add(holder);
                break;
            // Covers "open" and "close". The PollState decides the status label and which buttons
            // appear.
            default:
                holder.timeView.setVisibility(liveViewVisibleState);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(pollState.getStatusLabel());
                // participantCount must be a numeric string, because Integer.parseInt throws on
                // anything else.
                if (Integer.parseInt(poll.getParticipantCount()) > 0) {
                    holder.participantCountView.setVisibility(View.VISIBLE);
                    holder.participantCountView.setText(poll.getParticipantCount() + " " + Translations.getText(PollTextKeys.PARTICIPANTS));
                } else {
                    holder.participantCountView.setVisibility(liveViewVisibleState);
                }

                // Avatars appear only when showParticipants is "1" and the participant list is
                // non-empty.
                if (poll.getShowParticipants().equalsIgnoreCase("1") && participants.size() > 0) {
                    int participantSize = participants.size();
                    holder.participantImagesLayout.setVisibility(View.VISIBLE);

                    // Fills one avatar slot per participant up to five and hides the unused slots.
                    // A list longer than five matches no case here and is handled after the
                    // switch.
                    switch (participantSize) {
                        case 5:
                            holder.personOne.setVisibility(View.VISIBLE);
                            holder.personTwo.setVisibility(View.VISIBLE);
                            holder.personThree.setVisibility(View.VISIBLE);
                            holder.personFour.setVisibility(View.VISIBLE);
                            holder.personFive.setVisibility(View.VISIBLE);

                            bindParticipant(participants.get(0), holder.personOneImage, holder.personOneInitial);
                            bindParticipant(participants.get(1), holder.personTwoImage, holder.personTwoInitial);
                            bindParticipant(participants.get(2), holder.personThreeImage, holder.personThreeInitial);
                            bindParticipant(participants.get(3), holder.personFourImage, holder.personFourInitial);
                            bindParticipant(participants.get(4), holder.personFiveImage, holder.personFiveInitial);
                            break;
                        case 4:
                            holder.personOne.setVisibility(View.VISIBLE);
                            holder.personTwo.setVisibility(View.VISIBLE);
                            holder.personThree.setVisibility(View.VISIBLE);
                            holder.personFour.setVisibility(View.VISIBLE);

                            bindParticipant(participants.get(0), holder.personOneImage, holder.personOneInitial);
                            bindParticipant(participants.get(1), holder.personTwoImage, holder.personTwoInitial);
                            bindParticipant(participants.get(2), holder.personThreeImage, holder.personThreeInitial);
                            bindParticipant(participants.get(3), holder.personFourImage, holder.personFourInitial);

                            holder.personFive.setVisibility(View.GONE);
                            break;
                        case 3:
                            holder.personOne.setVisibility(View.VISIBLE);
                            holder.personTwo.setVisibility(View.VISIBLE);
                            holder.personThree.setVisibility(View.VISIBLE);

                            bindParticipant(participants.get(0), holder.personOneImage, holder.personOneInitial);
                            bindParticipant(participants.get(1), holder.personTwoImage, holder.personTwoInitial);
                            bindParticipant(participants.get(2), holder.personThreeImage, holder.personThreeInitial);

                            holder.personFour.setVisibility(View.GONE);
                            holder.personFive.setVisibility(View.GONE);
                            break;
                        case 2:
                            holder.personOne.setVisibility(View.VISIBLE);

                            bindParticipant(participants.get(0), holder.personOneImage, holder.personOneInitial);
                            bindParticipant(participants.get(1), holder.personTwoImage, holder.personTwoInitial);

                            holder.personTwo.setVisibility(View.VISIBLE);
                            holder.personThree.setVisibility(View.GONE);
                            holder.personFour.setVisibility(View.GONE);
                            holder.personFive.setVisibility(View.GONE);
                            break;
                        case 1:
                            holder.personOne.setVisibility(View.VISIBLE);

                            bindParticipant(participants.get(0), holder.personOneImage, holder.personOneInitial);

                            holder.personTwo.setVisibility(View.GONE);
                            holder.personThree.setVisibility(View.GONE);
                            holder.personFour.setVisibility(View.GONE);
                            holder.personFive.setVisibility(View.GONE);
                            break;
                    }

                    // More than five participants fill all five slots from the first five entries.
                    if (participantSize > 5) {
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        holder.personFour.setVisibility(View.VISIBLE);
                        holder.personFive.setVisibility(View.VISIBLE);

                        bindParticipant(participants.get(0), holder.personOneImage, holder.personOneInitial);
                        bindParticipant(participants.get(1), holder.personTwoImage, holder.personTwoInitial);
                        bindParticipant(participants.get(2), holder.personThreeImage, holder.personThreeInitial);
                        bindParticipant(participants.get(3), holder.personFourImage, holder.personFourInitial);
                        bindParticipant(participants.get(4), holder.personFiveImage, holder.personFiveInitial);
                    }

                    // The "more" label shows only when the poll's count is above five and the list
                    // has exactly five entries. For example, a count of 12 with 5 listed shows it,
                    // while a count of 12 with 7 listed does not.
                    int pollParticipantSize = Integer.parseInt(poll.getParticipantCount());
                    if (pollParticipantSize > 5 && participantSize == 5) {
                        holder.moreDotsLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.moreDotsLabel.setVisibility(View.GONE);
                    }
                } else {
                    holder.participantImagesLayout.setVisibility(liveViewVisibleState);
                }

                // A disabled state hides both button areas, whatever showVoteButton and
                // showResultButton say.
                if (!pollState.disabled) {
                    if (pollState.showVoteButton) {
                        holder.voteOrResultButton.setVisibility(View.VISIBLE);
                        holder.voteOrResultButton.setText(pollState.message);
                        holder.voteOrResultButton.setOnClickListener(this);
                        // The button colour is reset here because a recycled holder may still
                        // carry the grey disabled colour from a not-started poll.
                        GradientDrawable buttonShape = (GradientDrawable) holder.voteOrResultButton.getBackground();
                        int buttonColor = Translations.getColor("buttonBackgroundColor");
                        buttonShape.setColor(buttonColor);
                        buttonShape.setStroke(0, buttonColor);
                    } else {
                        holder.voteOrResultButton.setVisibility(View.GONE);
                    }

                    if (pollState.showResultButton) {
                        holder.voteButtonsLayout.setVisibility(View.VISIBLE);
                        holder.voteNowButton.setOnClickListener(this);
                        holder.viewResultButton.setOnClickListener(this);
                    } else {
                        holder.voteButtonsLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.voteButtonsLayout.setVisibility(View.GONE);
                    holder.voteOrResultButton.setVisibility(View.GONE);
                }

                // The tags are set even on hidden buttons, so whichever button is tapped, onClick
                // finds this row's poll.
                holder.voteOrResultButton.setTag(poll);
                holder.voteNowButton.setTag(poll);
                holder.viewResultButton.setTag(poll);

                // With the launcher module on, participant count and avatars are hidden after
                // everything above has been set.
                if (useLauncher) {
                    holder.participantCountView.setVisibility(View.GONE);
                    holder.participantImagesLayout.setVisibility(View.GONE);
                }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView's default, which returns NO_ID unless stable ids are turned on.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    /**
     * A result object that computeState fills and onBindViewHolder reads. As a private inner
     * class, its fields are read directly by the adapter, not only through getters. Every flag
     * starts as false and every string as null.
     */
    private class PollState {

        private boolean showVoteButton;
        private boolean showResultButton;
        private boolean disabled;
        private String message;
        /**
         * Holds "open", "close" or "notStarted". onBindViewHolder switches on these exact strings,
         * and refreshRunnable compares against "notStarted".
         */
        private String state;
        private String statusLabel;

        protected PollState() {

        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getStatusLabel() {
            return statusLabel;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getMessage() {
            return message;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public void setStatusLabel(String statusLabel) {
            this.statusLabel = statusLabel;
        }

        public void setShowVoteButton(boolean showVoteButton) {
            this.showVoteButton = showVoteButton;
        }

        public String getState() {
            return state;
        }

        public void setShowResultButton(boolean showResultButton) {
            this.showResultButton = showResultButton;
        }
    }
}
