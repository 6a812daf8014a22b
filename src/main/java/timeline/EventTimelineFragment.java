/*
 * Draws one event's sessions as a vertical timeline, with an hour grid on the left and one column
 * per location in a ViewPager. onCreateView inflates the root once and hands back the same view
 * later. onActivityCreated builds everything on the first pass only: it finds the earliest start
 * and latest end, adds one row per hour to the grid, places the current-time marker, then loads
 * each location's sessions with their offsets and lengths in minutes. The adapter turns each
 * location into a scrollable column. All columns and the grid share one vertical offset through
 * onScrollChanged.
 */
package timeline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.views.ObservableVertScrollView;
import database.Database;
import localization.Translations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each page's scroll view registers this fragment as its listener, so any column's scroll reaches
 * onScrollChanged.
 */
public class EventTimelineFragment extends Fragment implements ObservableVertScrollView.ScrollChangeListener {
    private String eventId;
    /**
     * SQL text appended right after the eventid condition in every query below, so it must be
     * empty or begin with AND.
     */
    private String where = "";
    /**
     * Holds every scroll view the adapter has created, so one column's scroll can be copied to the
     * others.
     */
    private ArrayList<ScrollView> scrollViews = new ArrayList<>();

    /**
     * The values are stored only in fields. onCreateView replaces them when a "eventid"/"where"
     * arguments bundle is present.
     */
    public static EventTimelineFragment newInstance(String eventid, String where) {
        EventTimelineFragment f = new EventTimelineFragment();
        f.eventId = eventid;
        f.where = where;
        return f;
    }

    /**
     * Cached root view, handed back on later onCreateView calls so the built timeline is kept.
     */
    private View rootView;
    /**
     * Set when onCreateView hands back the cached root, and tells onActivityCreated to skip
     * rebuilding.
     */
    private boolean viewRecreated;
    /**
     * Shared vertical scroll position in pixels. New pages read it, so they open at the same
     * height as the rest.
     */
    private int scrollOffset = 0;
    /**
     * Total grid height in pixels, the sum of all hour rows. Each column's content and the now
     * container are sized to it.
     */
    private int contentHeight = 0;
    // Height in pixels of one minute on the timeline
    private int hourHeight;

    /**
     * Opens the detail screen for one session, passing its id as the "id" extra.
     */
    private class SessionClickListener implements View.OnClickListener {
        private String sessionId;

        public SessionClickListener(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("id", sessionId);
            Navigator.open(requireActivity(), intent, Navigator.REQUEST_SESSION,
                    Translations.translate("session_title_detail"));
        }
    }

    /**
     * Shows the now marker only when today has the same day of year as the timeline start. It
     * converts both times to minutes since midnight and multiplies by the per-minute height.
     */
    private void updateNowIndicator(Calendar startTime) {
        Calendar nowIndicator = Calendar.getInstance();
        if (nowIndicator.get(Calendar.DAY_OF_YEAR) != startTime.get(Calendar.DAY_OF_YEAR)) {
            requireView().findViewById(R.id.nowcontainer).setVisibility(View.GONE);
        } else {
            int nowMins = nowIndicator.get(Calendar.HOUR_OF_DAY) * 60 + nowIndicator.get(Calendar.MINUTE);
            int startMins = startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);
            // Only a start earlier than now moves the shared offset. Then pages open scrolled to
            // the current time, for example 10:15 now against a 09:00 start gives 75 × hourHeight.
            if (startMins < nowMins) {
                scrollOffset = (nowMins - startMins) * hourHeight;
            }
            int correction = DisplayUtils.dpToPx(10.0F, requireContext());
            int nowTop = (nowMins - startMins) * hourHeight;
            // The marker is placed 10dp above its exact minute position.
            nowTop -= correction;
            View nowMarker = requireView().findViewById(R.id.now);
            RelativeLayout.LayoutParams nowmarkerParams = (RelativeLayout.LayoutParams) nowMarker.getLayoutParams();
            nowmarkerParams.topMargin = nowTop;
            nowMarker.setLayoutParams(nowmarkerParams);
            View nowContainer = requireView().findViewById(R.id.nowcontainer);
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) nowContainer.getLayoutParams();
            // The now container gets the full grid height so its marker can sit anywhere along the
            // timeline.
            containerParams.height = contentHeight;
            nowContainer.setLayoutParams(containerParams);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            ((TextView) requireView().findViewById(R.id.curtime)).setText(format.format(nowIndicator.getTime()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A cached root already holds the hour rows and pager, and building again would add a
        // second set of rows.
        if (viewRecreated) {
            return;
        }
        requireView().findViewById(R.id.fill).setBackgroundColor(Color.WHITE);
        // Two dp per minute, so one hour row is 120dp tall.
        hourHeight = DisplayUtils.dpToPx(2.0F, requireContext());
        contentHeight = 0;

        String startDate = "";
        String endDate = "";
        where = where.replace("AND COALESCE(speaker_session.speakerid, '') LIKE '%'", "");
        // Earliest dated session: ORDER BY start time with LIMIT 1. The join lets the filter refer
        // to speaker_session columns.
        String query = "SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid =? " + where + " AND startdate != '0000-00-00 00:00:00' ORDER BY datetime(startdate) LIMIT 1";
        List<DataRecord> sessions = Database.rawQueryList(query, new String[]{eventId});
        if (sessions.size() == 1) {
            // The text is in yyyy-MM-dd HH:mm:ss form. Cutting the last five characters ("mm:ss")
            // and appending "00:00" turns 09:47:12 into 09:00:00.
            startDate = sessions.get(0).getString("startdate");
            // Round the first start down to the full hour
            startDate = startDate.substring(0, startDate.length() - 5) + "00:00";
        }

        // Latest end among dated sessions, found the same way but in descending order.
        query = "SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid =? " + where + " AND enddate != '0000-00-00 00:00:00' ORDER BY datetime(enddate) DESC LIMIT 1";
        sessions = Database.rawQueryList(query, new String[]{eventId});
        if (sessions.size() == 1) {
            endDate = sessions.get(0).getString("enddate");
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat hfmt = new SimpleDateFormat("HH", Locale.ENGLISH);

        try {
            // If either query returned no row, the empty string fails to parse. The catch then
            // skips the grid and the now marker, but the location columns are still built below.
            Date start = format.parse(startDate);
            Date end = format.parse(endDate);

            Calendar startTime = Calendar.getInstance();
            startTime.setTime(start);

            // A copy of the rounded start is needed because startTime is moved forward by the
            // loop. updateNowIndicator must measure from the first hour.
            Calendar todayMidnight = Calendar.getInstance();
            todayMidnight.setTime(startTime.getTime());
            Calendar tonightMidnight = Calendar.getInstance();
            tonightMidnight.setTime(end);

            ViewGroup timeIndicator = requireView().findViewById(R.id.timeindicator);
            ViewGroup timelines = requireView().findViewById(R.id.timelines);
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            // Adds at least one hour row, then stops once the next hour reaches the last end. From
            // 09:00 with an end of 11:30 it adds rows 09, 10 and 11, then 12:00 ≥ 11:30 ends the
            // loop, giving a contentHeight of 3 × 60 × hourHeight.
            while (true) {
                View indicator = inflater.inflate(R.layout.cell_eventtimeline_time, timeIndicator, false);
                ((TextView) indicator.findViewById(R.id.time)).setText(hfmt.format(startTime.getTime()));
                timeIndicator.addView(indicator);

                ViewGroup.LayoutParams layoutParams = indicator.getLayoutParams();
                layoutParams.height = hourHeight * 60;
                contentHeight += hourHeight * 60;
                indicator.setLayoutParams(layoutParams);

                View line = inflater.inflate(R.layout.time_line, timelines, false);
                layoutParams = line.getLayoutParams();
                layoutParams.height = hourHeight * 60;
                line.setLayoutParams(layoutParams);
                timelines.addView(line);

                startTime.add(Calendar.HOUR, 1);
                if (startTime.getTimeInMillis() >= tonightMidnight.getTimeInMillis()) {
                    break;
                }
            }
            timelines.scrollTo(0, scrollOffset);
            timeIndicator.scrollTo(0, scrollOffset);
            // Runs after the loop so contentHeight is final when the now container is sized.
            updateNowIndicator(todayMidnight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> locations = new ArrayList<>();
        HashMap<String, List<DataRecord>> sessionsByLocation = new HashMap<>();
        // Distinct non-empty locations, sorted case-insensitively, with one pager page each.
        query = "SELECT DISTINCT location FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE location IS NOT NULL AND location != '' AND sessions.meeting = 0 AND sessions.eventid = ? " + where + " ORDER BY location COLLATE NOCASE";
        Cursor loccursor = Database.getReadableDatabase().rawQuery(query, new String[]{eventId});
        if (loccursor.moveToFirst()) {
            do {
                String location = loccursor.getString(0);
                // The HTML-decoded text is both the page title and the map key, so the adapter's
                // lookup by title finds the list. Two raw locations that decode to the same text
                // give two pages sharing the list stored last.
                String html = Html.fromHtml(location).toString();
                locations.add(html);

                // %3$s inserts a literal "%s", SQLite's seconds-since-epoch specifier, which
                // String.format would otherwise consume. Dividing by 60 gives minutes. For
                // example, with the grid starting at 09:00:00, a session from 10:30 to 11:15 gets
                // margin 90 and duration 45. Single quotes in the raw location are doubled, as SQL
                // string literals require.
                String sessionsQuery = String.format("SELECT sessions.*, ((strftime('%3$s', sessions.enddate) - strftime('%3$s', sessions.startdate)) / 60) AS duration, ((strftime('%3$s', sessions.startdate) - strftime('%3$s', '%1$s'))/ 60) AS margin FROM sessions WHERE location == '%2$s' AND sessions.meeting = 0 AND sessions.eventid = ? %4$s GROUP BY sessions.id ORDER BY datetime(sessions.startdate)", startDate, location.replace("'", "''"), "%s", where);
                sessionsByLocation.put(html, Database.rawQueryList(sessionsQuery, new String[]{eventId}));

            } while (loccursor.moveToNext());
        }
        loccursor.close();

        ViewPager pager = (ViewPager) requireView().findViewById(R.id.viewpager);
        // Set last, because the pages read hourHeight, contentHeight and scrollOffset, and all
        // three are final by this point.
        pager.setAdapter(new TimelinePagerAdapter(requireContext(), locations, sessionsByLocation));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call it reads the arguments and inflates. Later calls reuse rootView.
        if (NetworkUtils.isViewNull(rootView)) {
            Bundle basket = getArguments();
            if (basket != null) {
                eventId = basket.getString("eventid");
                where = basket.getString("where");
            }
            rootView = inflater.inflate(R.layout.fragment_eventtimeline, container, false);
        } else {
            viewRecreated = true;
            // A view can have only one parent, so the cached root is detached from its old
            // container before being handed back.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * Stores y so pages created later open at the same offset. Each View.scrollTo only calls back
     * when the position actually changes, so the calls that bounce back with the same y stop here.
     */
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        scrollOffset = y;
        requireView().findViewById(R.id.timeindicator).scrollTo(0, y);
        requireView().findViewById(R.id.timelines).scrollTo(0, y);
        requireView().findViewById(R.id.nowcontainer).scrollTo(0, y);
        for (ScrollView view : scrollViews) {
            // Destroyed pages were removed from the pager, so a null parent skips columns that are
            // no longer shown.
            if (view.getParent() != null) {
                view.scrollTo(0, y);
            }
        }
    }

    /**
     * One page per location, titled and filled from the lists built in onActivityCreated.
     */
    private class TimelinePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private List<String> titles;
        private HashMap<String, List<DataRecord>> sessionsByLocation;

        public TimelinePagerAdapter(Context context, List<String> list, HashMap<String, List<DataRecord>> sessionsByLocation) {
            inflater = LayoutInflater.from(context);
            titles = list;
            this.sessionsByLocation = sessionsByLocation;
        }

        @Override
        public void destroyItem(View container, int i, Object view) {
            ((ViewGroup) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so comparing identity is
            // enough.
            return view == o;
        }

        @Override
        public float getPageWidth(int position) {
            // A single location fills the width. With more, each page takes half, so two columns
            // show side by side.
            return getCount() == 1 ? 1.0f : 0.5f;
        }

        @Override
        public void startUpdate(View view) {

        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            View view = inflater.inflate(R.layout.cell_eventtimeline, container, false);

            final TextView locationTextView = view.findViewById(R.id.location);
            final ObservableVertScrollView scrollView = view.findViewById(R.id.scrollview);
            ViewGroup content = view.findViewById(R.id.content);
            locationTextView.setText(titles.get(i));
            locationTextView.setTextColor(Translations.translateColor("titleBackgroundColor"));
            locationTextView.setBackgroundColor(Color.WHITE);

            // Posted so the scroll happens after layout. Before layout the column has no height,
            // and ScrollView clamps the position to 0.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollOffset);
                }
            });
            scrollView.setScrollChangeListener(EventTimelineFragment.this);
            scrollViews.add(scrollView);

            // Matching the grid height keeps minute offsets in this column aligned with the hour
            // rows.
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.height = contentHeight;
            content.setLayoutParams(layoutParams);

            for (DataRecord dr : sessionsByLocation.get(titles.get(i))) {
                // Missing values become 0, which puts the row at the grid top with no height.
                int duration = Integer.parseInt(dr.getString("duration", "0"));
                int margin = Integer.parseInt(dr.getString("margin", "0"));

                View sessionRow = inflater.inflate(R.layout.cell_eventtimeline_session, content, false);
                TextView time = sessionRow.findViewById(R.id.time);
                TextView name = sessionRow.findViewById(R.id.title);
                TextView description = sessionRow.findViewById(R.id.description);
                sessionRow.findViewById(R.id.session).setOnClickListener(new SessionClickListener(dr.getString("id")));

                // Takes the first color metavalue of this session, if any. Otherwise the row uses
                // the title background color.
                List<DataRecord> color = Database.getRecords("metavalues",
                        "parentType == 'session' AND type == 'color' AND parentId", dr.getString("id"));
                if (color.size() > 0 && !color.get(0).getString("value", "").equals("")) {
                    String colstr = color.get(0).getString("value");
                    // Bare hex such as "ff8800" becomes "#ff8800". Color.parseColor throws
                    // IllegalArgumentException for text that is not a hex color.
                    if (!colstr.startsWith("#")) {
                        colstr = "#" + colstr;
                    }
                    sessionRow.setBackgroundColor(Color.parseColor(colstr));
                } else {
                    sessionRow.setBackgroundColor(Translations.translateColor("titleBackgroundColor"));
                }

                // Times stored like "14h05" become "14:05" before DateFormatter formats them with
                // the HH:mm pattern.
                time.setText(DateFormatter.formatTime(requireContext(), dr.getString("starttime").replace("h", ":"), "HH:mm")
                        + " - " + DateFormatter.formatTime(requireContext(), dr.getString("endtime").replace("h", ":"), "HH:mm"));
                time.setTextColor(Translations.translateColor("timelineTextColor"));
                name.setText(dr.getString("name"));
                name.setTextColor(Translations.translateColor("timelineTextColor"));

                // Inflating with content as parent gives rows layout params of content's type, so
                // content must be a RelativeLayout for this cast. If dpToPx(2) gives 4px, margin
                // 90 and duration 45 place the row at 360px with a height of 180px.
                RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) sessionRow.getLayoutParams();
                rowParams.topMargin = hourHeight * margin;
                rowParams.height = hourHeight * duration;
                sessionRow.setLayoutParams(rowParams);
                content.addView(sessionRow);
            }

            container.addView(view);
            return view;
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader loader) {

        }

        @Override
        public void finishUpdate(View view) {

        }

        /**
         * Returning null stores nothing for this adapter, and restoreState has nothing to read.
         * Pages are rebuilt from the lists.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
