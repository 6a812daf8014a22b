/*
 * Shows an event's non-meeting sessions as a swipeable pager with one page per date, each page
 * listing that day's sessions. onActivityCreated reads the event's distinct session dates, builds
 * one SessionListFragment per date, keeps only those whose count query returns more than zero, and
 * stores each kept page's header label in dates at the same index as its fragment. Swipes reach
 * onPageSelected and arrow clicks go through goToNextPage or goToPreviousPage, and both paths
 * share currentPage. Each list page queries its own sessions and builds rows with group headers,
 * registration badges, colors and premium items copied to the top.
 */
package app.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ConversationBadge;
import com.melvovio.app.views.SwipeEnablerViewpager;

import database.Database;
import localization.Translations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private SessionPagerAdapter adapter;
    private SwipeEnablerViewpager pager;
    private String eventId;

    /**
     * Header labels for the pages, kept parallel to the adapter's fragment list so
     * dates.get(position) is the label of page position.
     */
    private List<String> dates;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ContentUtils.loadContent(this, ContentUtils.getContentUrl("93", "list", null));


        // The fragment expects an "eventid" argument; every session query in this file filters on
        // it.
        eventId = getArguments().getString("eventid");
        pager = (SwipeEnablerViewpager) getView().findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);

        // Both arrow drawables are tinted with the tab text color before being set on the prev and
        // next image views.
        int tab_color = Translations.getColor("topTabTextColor");
        ViewUtils.tintDrawable(getActivity(), R.drawable.icon_menu_back, tab_color);
        ViewUtils.tintDrawable(getActivity(), R.drawable.icon_menu_forward, tab_color);

        ((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
        ((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
        ((TextView)getView().findViewById(R.id.group)).setTextColor(Translations.getColor("topTabTextColor"));
        getView().findViewById(R.id.navigation).setBackgroundColor(Translations.getColor("topTabBackgroundcolorHigh"));
        ((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
        getView().findViewById(R.id.prev).setOnClickListener(this);
        ((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
        getView().findViewById(R.id.next).setOnClickListener(this);

        // df parses the stored dd/MM/yyyy date strings; df_month turns each into an English header
        // with abbreviated weekday, day of month and full month name.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat df_month = new SimpleDateFormat("EEE dd MMMM", Locale.ENGLISH);
        boolean registrationRequired = FeatureFlags.isEnabled("43");
        List<String> datedata = new ArrayList<String>();
        // DISTINCT dates ordered by startdate ascending give the pages in chronological order; the
        // cursor is closed in the finally block even if reading fails.
        Cursor datecursor = Database.getReadableDatabase().rawQuery("SELECT DISTINCT date FROM sessions WHERE eventid == ? AND meeting = '0' ORDER BY startdate ASC", new String[]{eventId});
        try {
            while (datecursor.moveToNext()) {
                datedata.add(datecursor.getString(0));
            }
        } finally {
            datecursor.close();
        }
        List<Fragment> fragments = new ArrayList<Fragment>();
        dates = new ArrayList<String>();
        int startPosition = 0;
        int i = 0;
        // For each date a list page is built first, and the page is kept only if its session count
        // is nonzero.
        for (String sessiondate : datedata) {
            // getSessionCount can run on this not-yet-attached instance because it only needs the
            // date and eventId fields that newInstance sets.
            SessionListFragment fragment = SessionListFragment.newInstance(sessiondate, eventId, registrationRequired);
            // If parsing fails, the label stays empty and the page is still kept when it has
            // sessions.
            String date = "";
            try {
                Date dt = df.parse(sessiondate);
                date = df_month.format(dt);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);
                Calendar today = Calendar.getInstance();
                // The match compares only day-of-year. startPosition takes i, the number of pages
                // kept so far, which is the index this date will occupy if its page is kept.
                if (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    startPosition = i;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Dropping empty pages together with their label keeps dates and fragments the same
            // length and aligned.
            if (fragment.getSessionCount() > 0) {
                dates.add(date);
                fragments.add(fragment);
                i++;
            }
        }
        // Set first date
        if (dates.size() > 0 && dates.get(0) != null)
            ((TextView)getView().findViewById(R.id.group)).setText(dates.get(0));
        // The prev arrow starts hidden, and onPageSelected shows or hides it after that.
        getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);

        // With zero or one page there is nothing to step forward to, so the next arrow is hidden.
        if (fragments.size() <= 1) {
            getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
        } else {
            ViewUtils.setVisible(rootView.findViewById(R.id.next), true);
        }
        // The child fragment manager is used because the list pages are nested inside this
        // fragment.
        adapter = new SessionPagerAdapter(getChildFragmentManager(), fragments);

        pager.setAdapter(adapter);
        pager.setCurrentItem(startPosition);

        // The first receiver shows the no-internet message on a red background, and the second
        // hides that message. This method only creates the receivers in the inherited fields and
        // does not register them.
        noInternetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showMessage(getActivity(), Translations.getString("checkin_label_no_internet"), Color.parseColor("#F44336"));
            }
        };
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideMessage(getActivity());
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps fields such as rootView, adapter and dates across
        // configuration changes, which onCreateView relies on to reuse its view.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check if the fragment view is already being used...
        if (rootView == null) {
            // The layout is inflated only once. On later calls the retained view is detached from
            // its old parent, because a view can have only one parent, and viewReused is set.
            rootView = inflater.inflate(R.layout.session_viewpager, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Each resume logs a launcher event with the "launcherid" argument, or null when it is
        // absent.
        super.onResume();
        // Analytics
        Analytics.tracker.trackEvent("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes update currentPage here so the arrow buttons step from the page actually shown.
        currentPage = position;
        // The bounds check keeps a position without a label from throwing; arrow visibility is
        // then left unchanged.
        if (dates.size() > position && dates.get(position) != null) {
            ((TextView)getView().findViewById(R.id.group)).setText(dates.get(position));
            if (position == 0) {
                getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.prev).setVisibility(View.VISIBLE);
            }
            // On the last page the next arrow is hidden. For example, with three pages, position 2
            // hides next and shows prev.
            if (position == adapter.getCount() - 1) {
                getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.next).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only the two arrow ids are handled; clicks from other views fall through and do nothing.
        switch (v.getId()) {
            case R.id.next:
                goToNextPage();
                break;
            case R.id.prev:
                goToPreviousPage();
                break;
        }
    }

    /**
     * Index of the shown page, written by onPageSelected and by the two step methods below.
     */
    private int currentPage = 0;
    /**
     * Pre-incrementing updates the field before the pager moves. onPageSelected then assigns the
     * same value again, so the two stay equal.
     */
    public void goToNextPage() {
        if (currentPage != adapter.getCount() - 1) {
            pager.setCurrentItem(++currentPage);
        }
    }
    /**
     * At page 0 the call is ignored; otherwise the field is decremented and the pager follows.
     */
    public void goToPreviousPage() {
        if (currentPage != 0)
            pager.setCurrentItem(--currentPage);
    }

    /**
     * Serves a fixed list of prebuilt fragments, so getItem returns the same instance each time a
     * position is requested instead of creating a new one.
     */
    private static class SessionPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        List<Fragment> fragments;

        public SessionPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * One page of the pager: the sessions of a single date for one event. newInstance stores date,
     * eventId and the registration flag directly in fields rather than in an arguments bundle.
     */
    public static class SessionListFragment extends ListFragment {

        private String date, eventId;

        private boolean registrationRequired;

        public static SessionListFragment newInstance(String date, String eventId, boolean registrationRequired) {
            SessionListFragment f = new SessionListFragment();
            f.date = date;
            f.eventId = eventId;
            f.registrationRequired = registrationRequired;

            return f;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The query returns one row per session because of GROUP BY sessions.id. Tags are
            // joined with spaces, speaker names are joined as "firstname name" sorted
            // case-insensitively, and the premium title is included. Rows are ordered by group
            // order_value descending, where +0 forces a numeric comparison, then by group name,
            // start time and end time.
            List<Object> data = loadSessions(Database.getReadableDatabase().rawQuery("SELECT sessiongroups.name AS groupname, sessions.*, sessions.starttime, sessions.endtime, GROUP_CONCAT(tagsv2.tag, ' ') AS tag, (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames, premium.title AS premium FROM sessions LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' WHERE sessions.meeting == '0' AND sessions.eventid == ? AND date == ? GROUP BY sessions.id ORDER BY sessiongroups.order_value +0 DESC, groupname, sessions.starttime, sessions.endtime", new String[]{eventId, date}));
            // The data list mixes String entries, which are group and premium headers, with
            // ListItem rows for sessions.
            ListItem.ItemAdapter adapter = new ListItem.ItemAdapter(getActivity(), data, 0);
            adapter.setLayoutResource(R.layout.cell_session);
            setListAdapter(adapter);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.listview, container, false);
            // The layout's title view is hidden because the pager's navigation bar already shows
            // the date.
            view.findViewById(R.id.title).setVisibility(View.GONE);
            ListView lv = (ListView)view.findViewById(android.R.id.list);
            lv.setFastScrollEnabled(true);
            return view;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Header strings are ignored here; only ListItem rows open the session screen, with
            // the session as parent and the event id passed along.
            Object o = l.getItemAtPosition(position);
            if (o instanceof ListItem) {
                ListItem ci = (ListItem)o;
                Intent i = new Intent();
                i.putExtra("parenttype", "session");
                i.putExtra("parentid", ci.getId());
                i.putExtra("eventid", eventId);

                Navigator.open(getActivity(), i, Navigator.TYPE_SESSION, ci.getTitle());
            }
        }

        /**
         * Turns the session cursor into list entries in a single pass. A group name header is
         * inserted before the first session of each group, and premium sessions are also copied
         * into a block that is prepended to the list.
         */
        public List<Object> loadSessions(Cursor c) {
            List<Object> data = new ArrayList<>();
            List<Object> premiumList = new ArrayList<>();
            final String label_full = Translations.getString("session_label_full");
            final int label_full_color = Color.rgb(231, 76, 60);
            final String label_closed = Translations.getString("session_label_closed");
            final int label_closed_color = Color.rgb(231, 76, 60);
            final String label_registrationrequired = Translations.getString("session_label_registrationrequired");
            final int label_registrationrequired_color = Color.rgb(243, 156, 18);
            final String label_registered = Translations.getString("session_label_registered");
            final int label_registered_color = Color.rgb(46, 204, 113);
            // An empty cursor skips the loop and returns an empty list.
            if (c.moveToFirst()) {
                int col_date = -1, col_name = -1, col_group_name = -1, col_speakers = -1, col_starttime = -1
                        , col_endtime = -1, col_id = -1, col_tags = -1, col_premium = -1;
                do {
                    // Column indexes are looked up once, on the first row, and reused for every
                    // later row.
                    if (col_date == -1) {
                        col_date = c.getColumnIndex("date");
                        col_name = c.getColumnIndex("name");
                        col_group_name = c.getColumnIndex("groupname");
                        col_speakers = c.getColumnIndex("speakernames");
                        col_starttime = c.getColumnIndex("starttime");
                        col_endtime = c.getColumnIndex("endtime");
                        col_id = c.getColumnIndex("id");
                        col_tags = c.getColumnIndex("tag");
                        col_premium = c.getColumnIndex("premium");
                    }

                    String id = c.getString(col_id);
                    String name = c.getString(col_name);
                    String tag = c.getString(col_tags);
                    String speakers = c.getString(col_speakers);
                    // Times stored with an "h" separator are normalized before formatting, for
                    // example "09h30" becomes "09:30".
                    String starttime = c.getString(col_starttime).replace("h", ":");
                    String endtime = c.getString(col_endtime).replace("h", ":");
                    String premium = c.getString(col_premium);

                    String groupname = c.getString(col_group_name);
                    // Null group names become empty, and HTML entities are decoded. An empty name
                    // adds no header, and a name already in data is not added again, even if its
                    // sessions reappear later.
                    if (groupname == null || groupname.isEmpty()) groupname = "";
                    groupname = Html.fromHtml(groupname).toString();
                    if (!data.contains(groupname) && !groupname.equals(""))
                        data.add(groupname);

                    // The subtitle is the formatted start and end joined by " - ", and the speaker
                    // names go in the next field.
                    ListItem item = new ListItem(id, name, DateFormatter.formatTime(getActivity(), starttime, "HH:mm") + " - " + DateFormatter.formatTime(getActivity(), endtime, "HH:mm"), speakers, null, null).setTags(tag);
                    // Badges are added only when the feature flag passed to newInstance is on and
                    // the session's registrationrequired column equals "1".
                    if (registrationRequired) {
                        boolean hasRegistration = false;
                        int col_registration = c.getColumnIndex("registrationrequired");
                        if (col_registration > -1 && c.getString(col_registration) != null && col_registration > -1 && c.getString(col_registration).equals("1")) hasRegistration = true;
                        if (hasRegistration) {
                            // A session counts as registered when persprog has at least one row
                            // with its id.
                            boolean registered = Database.count("persprog", "sessionid", id) > 0;
                            boolean isClosed = c.getString(c.getColumnIndex("isclosed")).equals("1");
                            boolean isFull = c.getString(c.getColumnIndex("isfull")).equals("1");
                            // Full and closed badges can both appear. A registered user always
                            // gets the registered badge; otherwise the registration-required badge
                            // shows only when the session is neither full nor closed. For example,
                            // full and not registered gives just the full badge.
                            if (isFull) {
                                item.addBadge(new ConversationBadge(getContext().getApplicationContext(), label_full, Color.WHITE, label_full_color));
                            }
                            if (isClosed) {
                                item.addBadge(new ConversationBadge(getContext().getApplicationContext(), label_closed, Color.WHITE, label_closed_color));
                            }
                            if (registered) {
                                item.addBadge(new ConversationBadge(getContext().getApplicationContext(), label_registered, Color.WHITE, label_registered_color));
                            } else if (!isFull && !isClosed){
                                item.addBadge(new ConversationBadge(getContext().getApplicationContext(), label_registrationrequired, Color.WHITE, label_registrationrequired_color));
                            }
                        }
                    }

                    // Only the first color metavalue for the session is used, and a bare hex value
                    // gets a "#" prefix, for example "ff0000" becomes "#ff0000".
                    List<DataRecord> metavalues = Database.getRecords("metavalues", "parentType == 'session' AND type == 'color' AND parentId", id);
                    if (metavalues.size() > 0) {
                        String color = metavalues.get(0).getString("value");
                        if (!StringUtils.isNullOrEmpty(color)) {
                            if (!color.startsWith("#"))
                                color = "#" + color;
                            item.setColor(color);
                        }
                    }

                    // adds cell regardless to premium or normal sessions
                    data.add(item);

                    // Collects premium sessions, which are added at the beginning of the sessions list
                    if (premium != null) {
                        // A premium session stays in its normal place and is also appended to
                        // premiumList. Each premium title is added once as a header, so titles A,
                        // B, A give A, item1, B, item2, item3.
                        item.premium = true;
                        if (!premiumList.contains(premium)) {
                            premiumList.add(premium);
                        }
                        premiumList.add(item);
                    }
                } while (c.moveToNext());
            }
            // Putting the premium block at index 0 places it before every group header and
            // session.
            data.addAll(0, premiumList);
            return data;
        }
        /**
         * Returns 0 when date or eventId is unset. Otherwise it counts joined rows, so a session
         * with two speaker links adds two; the pager only tests whether the result is above zero.
         */
        public int getSessionCount() {
            if (eventId == null || date == null) return 0;
            String query = "SELECT COUNT(sessions.id) AS count FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.eventid == ? AND date == ?";
            Cursor c = Database.getReadableDatabase().rawQuery(query, new String[]{eventId, date});
            try {
                // A COUNT query always yields one row, so reading column 0 after moveToFirst is
                // enough.
                c.moveToFirst();
                return c.getInt(0);
            } finally {
                c.close();
            }
        }

    }

}
