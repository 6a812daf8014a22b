/*
 * Shows, for one event, a list of sessions or an embedded speakers list for asking questions, or
 * for rating and reviewing when the module type is "106", and otherwise a not-available message.
 * onCreate reads the event id and module type from the arguments. onCreateView then builds the
 * session SQL from them, loads rating settings for type "106", and calls updateContentState. That
 * method probes the database and feature flags through hasSessions and hasSpeakers, picks a view,
 * and has refreshContent either add a SpeakersFragment or fill the RecyclerView. The showSpeakers
 * flag, shared with onCreateOptionsMenu, decides whether a search item that filters the adapter is
 * added.
 */
package app.askaquestion;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import speakers.SpeakersFragment;
import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.CustomViewPager;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.PagerSlidingTabStrip;
import database.Database;
import localization.Translations;

import java.util.ArrayList;
import java.util.List;

public class AskAQuestionFragment extends BaseFragment {
    /**
     * True while the speakers fragment is the chosen view. It is set by showSpeakersView and
     * showSessionsView and read by refreshContent and onCreateOptionsMenu; it starts false, so the
     * sessions view is the default.
     */
    private boolean showSpeakers;
    private RecyclerView sessionsList;
    private View sessionLine;
    private FrameLayout speakerContainer;
    private String eventId;
    /**
     * SQL for the session list, built in onCreateView. Both hasSessions and refreshContent run it,
     * so it must be set before updateContentState is called.
     */
    private String sessionQuery;
    private MenuItem searchItem;
    private String moduleTypeId;
    private SessionAdapter adapter;
    /**
     * One list reused across reloads: refreshContent clears it before reading the cursor and then
     * hands it to a new SessionAdapter.
     */
    private List<DataRecord> sessions = new ArrayList<>();
    private DataRecord ratingsSettings;
    /**
     * These four strings are read only for module type "106". Only the "106" branch of
     * updateContentState compares them with "0"; for other types they stay null.
     */
    private String allowSessionRatings;
    private String allowSessionReviews;
    private String allowSpeakerRatings;
    private String allowSpeakerReviews;
    /**
     * Each is set when both the rating and the review setting of that kind are "0". When both are
     * true, nothing can be shown.
     */
    private boolean sessionRatingsDisabled;
    private boolean speakerRatingsDisabled;
    /**
     * Set only by newInstance, so it is null after the system re-creates the fragment.
     */
    CustomViewPager viewPager;
    View placeholderView;
    private TextView contentNotAvailableText;
    private String speakerId;
    private String speakerName;
    private SpeakersFragment speakersFragment;
    private DataRecord questionSettings;

    /**
     * Stops user paging by consuming every touch event in a listener and disabling swipe. Does
     * nothing when the pager is null.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void lockPager(CustomViewPager viewPager){
        if (viewPager == null) return;
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewPager.disableSwipe();
        viewPager.setPagingEnabled(Boolean.TRUE);
    }
    /**
     * Reformats a stored "yyyy-MM-dd HH:mm:ss" value with the "MMM d" pattern and upper-cases it.
     * The all-zero placeholder date becomes an empty label. A null date would throw here, so the
     * caller checks for null first.
     */
    private String formatDate(String date) {
        if(date.equalsIgnoreCase("0000-00-00 00:00:00"))
            return "";
        return DateFormatter.reformat(date, "yyyy-MM-dd HH:mm:ss", "MMM d").toUpperCase();
    }
    /**
     * Binds the session list, speaker frame and divider line and colors them from Translations. It
     * must run before updateContentState, whose show methods touch these views.
     */
    private void setupViews(View rootView){
        sessionsList = (RecyclerView) rootView.findViewById(R.id.recycle_view_sessions_speaker);
        this.speakerContainer = rootView.findViewById(R.id.frame_layout_session_list);
        this.sessionLine = rootView.findViewById(R.id.line);
        LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity());
        sessionsList.setLayoutManager(linearLayout);
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(sessionsList.getContext(), linearLayout.getOrientation());
        // The divider is a 2 by 2 pixel rectangle in the cellSeparator color;
        // DividerItemDecoration draws it across the list width, so only its height matters.
        GradientDrawable dividerDrawable = new GradientDrawable();
        dividerDrawable.setSize(2, 2);
        dividerDrawable.setShape(GradientDrawable.RECTANGLE);
        dividerDrawable.setColor(Translations.getColor("cellSeparator"));
        dividerDecoration.setDrawable(dividerDrawable);
        sessionsList.addItemDecoration(dividerDecoration);
        rootView.findViewById(R.id.line).setBackgroundColor(Translations.getColor("cellSeparator"));

        contentNotAvailableText = rootView.findViewById(R.id.tv_content_not_available);
        ViewUtils.styleTextView(contentNotAvailableText);
        ViewUtils.setTextColor(R.id.tv_content_not_available, Translations.getColor("textcolor"),rootView);

    }
    /**
     * Question access holds when either flag "107" or flag "10" is on; hasSessions requires it.
     */
    private boolean hasQuestionAccess() {
        if(FeatureFlags.isEnabled("107")) return true;
        return FeatureFlags.isEnabled("10");
    }
    private boolean canAskSpeakers() {
        return FeatureFlags.isEnabled("40");
    }

    /**
     * Picks what to show. Each has* call runs its database query again, so this method queries
     * several times rather than caching results. With neither speakers nor sessions it shows the
     * not-available text and returns. With only one of the two, the matching view is chosen. With
     * both, showSpeakers keeps its current value, which is false on the first pass, so sessions
     * show.
     */
    private void updateContentState() {
        if (!FeatureFlags.isEnabled("107") && !FeatureFlags.isEnabled("10")) {
        }
        if (!hasSpeakers() && !hasSessions()) {
            showNotAvailable();
            return;
        }
        if (!hasSessions()) {
            if (hasSpeakers()) {
                showSpeakersView();
            }
        }else if(!hasSpeakers()){
            showSessionsView();
        }
        // For module type "106" the ratings settings can override that choice. Session rating and
        // review both "0" forces the speakers view; speaker rating and review both "0" forces
        // sessions; both off ends in not-available. For example, session settings "0" and "0" with
        // allowspeakerratings "1" gives the speakers view.
        if ("106".equals(this.moduleTypeId)) {
            if (!this.allowSessionRatings.equalsIgnoreCase("0") || !this.allowSessionReviews.equalsIgnoreCase("0")) {
            } else {
                showSpeakersView();
                this.sessionRatingsDisabled = true;
            }
            if (!this.allowSpeakerRatings.equalsIgnoreCase("0") || !this.allowSpeakerReviews.equalsIgnoreCase("0")) {
            } else {
                showSessionsView();
                this.speakerRatingsDisabled = true;
            }
            if (this.sessionRatingsDisabled && this.speakerRatingsDisabled) {
                showNotAvailable();
                return;
            }
        }
        if (hasSpeakers() || hasSessions()) {
            refreshContent();
        }
    }
    /**
     * Only records the choice, hides the outer placeholder and locks the pager; the list and frame
     * themselves are switched later in refreshContent.
     */
    private void showSessionsView(){
        showSpeakers = false;
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1f);
        if (placeholderView != null) placeholderView.setVisibility(View.GONE);
        lockPager(viewPager);
    }
    /**
     * Applies showSpeakers to the screen. The bundle tells SpeakersFragment the event, the module
     * type and that it is hosted from this screen.
     */
    private void refreshContent() {
        Bundle arguments = new Bundle();
        arguments.putString("eventid", this.eventId);
        arguments.putBoolean("coming_from_askAQuestion", true);
        arguments.putString("moduletypeid", this.moduleTypeId);

            // A new SpeakersFragment is created on every call, including when the sessions branch
            // runs.
            speakersFragment = new SpeakersFragment();

        if (this.showSpeakers) {
            this.speakerContainer.setVisibility(View.VISIBLE);
            this.sessionsList.setVisibility(View.GONE);

            speakersFragment.prepare();
            speakersFragment.setArguments(arguments);
            // Added under the tag "speaker", which the sessions branch uses to find it and remove
            // it.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_layout_session_list, speakersFragment, "speaker")
                    .commit();

            // searchItem is still null when this runs before the options menu exists.
            if (this.searchItem != null) {
                this.searchItem.setVisible(false);
            }

        } else {
            this.speakerContainer.setVisibility(View.GONE);
            this.sessionsList.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = getActivity()
                    .getSupportFragmentManager().findFragmentByTag("speaker");
            // When switching back to sessions, a speaker fragment added earlier is removed from
            // the activity's manager.
            if (fragment != null){
                ft.remove(fragment);
                ft.commit();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }
            if (this.searchItem != null) {
                this.searchItem.setVisible(true);
            }

            // Each row becomes a DataRecord whose start date and times are replaced by display
            // strings before the adapter sees them. The HH'h'mm pattern writes a time of 14:30 as
            // 14h30.
            Cursor sessionsCursor = Database.getReadableDatabase().rawQuery(sessionQuery, null);
            sessions.clear();
            // moveToNext places the cursor on the first row, and the do-while reads that row
            // before advancing. With no rows, the list stays cleared and the adapter is not
            // replaced.
            if (sessionsCursor != null && sessionsCursor.moveToNext()){
                do {
                    DataRecord session = new DataRecord(sessionsCursor);
                    String date = session.get("startdate");
                    if(date != null){
                        String newDate = formatDate(date);
                        session.values.put("startdate", newDate);
                    }
                    String startTime = session.get("starttime");
                    String endTime = session.get("endtime");
                    if (startTime != null) {
                        String timePeriodDisplay = DateFormatter.formatTime(getContext(), startTime, "HH'h'mm");
                        session.values.put("starttime", timePeriodDisplay);
                    }

                    if (endTime != null) {
                        String timePeriodDisplay = DateFormatter.formatTime(getContext(), endTime, "HH'h'mm");
                        session.values.put("endtime", timePeriodDisplay);
                    }
                        sessions.add(session);
                }while (sessionsCursor.moveToNext());
                // The adapter is detached first, so the list rebinds to a fresh SessionAdapter
                // built on the filled list, this fragment and questionSettings.
                sessionsList.setAdapter(null);
                adapter = new SessionAdapter(sessions ,this, questionSettings);
                adapter.setModuleTypeId(this.moduleTypeId);
                sessionsList.setAdapter(adapter);
                sessionsCursor.close();

            }
        }
    }
    /**
     * Mirror of showSessionsView: it only records the choice, hides the placeholder and locks the
     * pager.
     */
    private void showSpeakersView(){
        showSpeakers = true;
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1f);
        if (placeholderView != null) placeholderView.setVisibility(View.GONE);
        lockPager(viewPager);
    }
    /**
     * True only when the session query returns at least one row and question access is on. The
     * cursor is closed in the finally block; the flag check comes after moveToNext, so the query
     * runs even without access.
     */
    private boolean hasSessions(){
        boolean result = false;
        Cursor sessionsCursor = Database.getReadableDatabase().rawQuery(sessionQuery, null);
        if(sessionsCursor != null){
            try{
                if(sessionsCursor.moveToNext() && hasQuestionAccess()){
                    result = true;
                }
            }finally{
                sessionsCursor.close();
            }
            return result;
        }
        return false;
    }
    /**
     * For module type "102", the event's questionsettings record can turn speaker questions off
     * when disableaskaquestionforspeakers is "1". Otherwise it is true only if some speaker of
     * this event has allowQandA = 1 and flag "40" is on; the cursor is closed on both paths.
     */
    private boolean hasSpeakers(){
        if("102".equals(moduleTypeId)){
            DataRecord settings = Database.findRecord("questionsettings", "eventid", eventId);
            if(settings.getString("disableaskaquestionforspeakers", "0").equals("1")) return false;
        }
        String querystring = "SELECT * FROM speakers where eventid = " + eventId + " AND allowQandA = 1";
        Cursor data = Database.getReadableDatabase().rawQuery(querystring, null);
        if(data != null){
            if(!data.moveToNext()) {
                data.close();
                return false;
            }else{
                data.close();
                return canAskSpeakers();
            }
        }
        return false;
    }
    /**
     * Hides the line, frame and list and shows the text. The string found for the constant key is
     * itself passed to Translations.getString again.
     */
    private void showNotAvailable(){
        if (placeholderView != null) placeholderView.setVisibility(View.GONE);
        lockPager(viewPager);
        sessionLine.setVisibility(View.GONE);
        speakerContainer.setVisibility(View.GONE);
        sessionsList.setVisibility(View.GONE);
        contentNotAvailableText.setVisibility(View.VISIBLE);
        contentNotAvailableText.setText(Translations.getString (Translations.getString(Constants.contentNotAvailableKey)));
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The arguments are read here, before onCreateView builds its queries from them.
        eventId = getArguments().getString("eventid");
        // The empty default keeps the comparisons with "106" and "102" false when no type is
        // given.
        moduleTypeId = getArguments().getString("moduletypeid", "");
        String screenName = ContentUtils.getScreenName(moduleTypeId, "list",null);
        ContentUtils.logScreen(this, screenName);
    }
    /**
     * Reads the arguments again. For type "106" it only sets the launcher analytics dimension.
     * Otherwise it loads questionsettings into the field that refreshContent passes to each new
     * SessionAdapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        eventId = arguments.getString("eventid");
        moduleTypeId = arguments.getString("moduletypeid", "");
        if ("106".equals(moduleTypeId)) {
            Analytics.tracker.setDimension("launcher", getArguments().getString("launcherid", null));
        } else {
            questionSettings = Database.findRecord("questionsettings", "eventid", eventId);
            // When a speaker id is given, the list is skipped: the speaker id, event id and name
            // go to a new activity, and the host activity is finished.
            if (arguments.containsKey("speakerid") && arguments.getString("speakerid") != null) {
                speakerId = arguments.getString("speakerid");
                speakerName = arguments.getString("speakername");

                Intent promptIntent = new Intent();
                promptIntent.putExtra("speakerid",speakerId);
                promptIntent.putExtra("eventid",eventId);
                promptIntent.putExtra("speakername",speakerName);

                Navigator.open(getActivity(), promptIntent, Navigator.TRANSITION,speakerName, Navigator.Target.Activity,false);
                getActivity().finish();
            }
        }
        // onCreateOptionsMenu reads showSpeakers, which onCreateView has set by this point.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!this.showSpeakers) {
            inflater.inflate(R.menu.menu_search, menu);
            this.searchItem = menu.findItem(R.id.search);
            this.searchItem.setTitle(Translations.getString("general_label_search"));
            this.searchItem.setIcon(ViewUtils.tintIcon(this.searchItem.getIcon(), Translations.getColor("navigationColor")));
            this.searchItem.setShowAsAction(10);
            SearchView searchView = (SearchView) this.searchItem.getActionView();
            this.searchItem.setVisible(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (adapter != null) {
                        adapter.filter(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null) {
                        adapter.filter(newText);
                    }
                    return true;
                }
            });
            return;
        }
        if (this.searchItem != null) {
            this.searchItem.setVisible(false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs after onCreate has read moduleTypeId and eventId, which the queries
        // below need.
        View rootView = inflater.inflate(R.layout.fragment_ask_a_question, null, false);
        setupViews(rootView);


        // The query depends on module type and flag "10". Type "106" lists non-meeting sessions
        // open to rating or review and loads rating settings; other types list non-meeting
        // sessions with allowQandA = 1. Without flag "10", the location name and id come from a
        // join on locations instead of the session's own columns.
        if("106".equals(moduleTypeId)) {
            if(FeatureFlags.isEnabled("10")) {
                sessionQuery = "SELECT distinct sessions.name,sessions.id, sessions.location, sessions.locationid,sessions.allowsessionreview, sessions.allowSessionRating, sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n" +
                        " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n" +
                        "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM (sessions LEFT JOIN persprog ON sessions.id = persprog.sessionid) \n" +
                        " Where sessions.meeting = 0 AND sessions.eventid=" + eventId + " and (allowSessionRating = 1 OR allowsessionreview = 1 ) " +
                        " ORDER BY\n" +
                        " sessions.startdate COLLATE NOCASE, sessions.starttime, name\n " +
                        "";
            }else{
                sessionQuery = "SELECT distinct sessions.name,sessions.id, sessions.allowsessionreview, sessions.allowSessionRating, sessions.starttime, sessions.endtime, sessions.startdate, sessions.eventid, locations.name as location, locations.id as locationid, (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM sessions LEFT OUTER JOIN persprog ON sessions.id = persprog.sessionid LEFT OUTER  JOIN locations ON sessions.locationid=locations.id Where sessions.meeting = 0 AND sessions.eventid = " + eventId + " and (allowSessionRating = 1 OR allowsessionreview = 1 ) ORDER BY sessions.startdate COLLATE NOCASE, sessions.starttime, sessions.name";
            }
            // Missing settings default to "0", which updateContentState treats as off.
            ratingsSettings = Database.loadSettings("ratingsnreviewssettings");
            allowSessionRatings = ratingsSettings.getString("allowsessionratings", "0");
            allowSessionReviews = ratingsSettings.getString("allowsessionreviews", "0");
            allowSpeakerRatings = ratingsSettings.getString("allowspeakerratings", "0");
            allowSpeakerReviews = ratingsSettings.getString("allowspeakerreviews", "0");
        } else {
            if(FeatureFlags.isEnabled("10")) {
                sessionQuery = "SELECT  sessions.name,sessions.id, sessions.location, sessions.locationid,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n" +
                        " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n" +
                        "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM sessions \n" +
                        " Where sessions.eventid=" + eventId + " and sessions.meeting = 0 and sessions.allowQandA = 1 " +
                        " ORDER BY\n" +
                        " sessions.startdate COLLATE NOCASE,sessions.starttime,name\n " +
                        "";
            }else{
                sessionQuery = " SELECT  sessions.name,sessions.id,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid, locations.name as location, locations.id as locationid, (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id Where sessions.eventid = " + eventId + " and sessions.meeting = 0 and sessions.allowQandA = 1 " +
                        " ORDER BY sessions.startdate COLLATE NOCASE,sessions.starttime, sessions.name" ;
            }
        }
        this.updateContentState();

        return rootView;
    }

    /**
     * Sets the launcher dimension on every resume when the arguments carry launcherid, so it
     * follows this screen when it returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("launcherid")) {
            Analytics.tracker.setDimension("launcher", getArguments().getString("launcherid", null));
        }
    }
    /**
     * The placeholder and pager are stored in fields only. After re-creation by the system they
     * are null, and lockPager and the show methods leave them be.
     */
    public static AskAQuestionFragment newInstance(Bundle extras, View placeholderView, PagerSlidingTabStrip tabs, CustomViewPager viewPager) {
        // The views live only in fields, while the extras go to the arguments, which the lifecycle
        // methods read.
        AskAQuestionFragment xtra = new AskAQuestionFragment();
        xtra.placeholderView = placeholderView;
        xtra.viewPager = viewPager;
        xtra.setArguments(extras);
        return xtra;
    }
}
