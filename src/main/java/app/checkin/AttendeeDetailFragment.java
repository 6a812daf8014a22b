/*
 * Shows one attendee's header and a list of that attendee's non-deleted check-ins, newest first.
 * onActivityCreated fills the header with an avatar or initials, the full name, and the function
 * and company. Each list row shows the name of the record checked into and a translated, timed
 * "checked in" or "checked out" label. The listAdapter field is built in onActivityCreated and is
 * later used by onDismiss, which deletes a swiped check-in through CheckinCounter and then drops
 * its row. onCreateView keeps a single root view, detaching it from any earlier parent before
 * returning it.
 */
package app.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.SwipeDismissListener;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import checkindata.CheckinCounter;
import database.Database;
import localization.Translations;

public class AttendeeDetailFragment extends BaseListFragment implements SwipeDismissListener.DismissCallbacks {

    /**
     * Read from the "attendeeid" argument; it keys the attendee record and the check-in query.
     */
    private String attendeeId;
    /**
     * Shared with onDismiss so that swiped rows can be removed from the list that is shown.
     */
    private ListItem.ItemAdapter listAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        attendeeId = getArguments().getString("attendeeid");
        DataRecord attendee = Database.getFirst("attendees", "id", attendeeId);

        RoundedImageView imageView = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        TextView function = (TextView) rootView.findViewById(R.id.sub);

        // With no image URL, the avatar is replaced by a text view with the initials.
        if (attendee.has("imageurl")) {
            ImageLoader.load(imageView, attendee.getString("imageurl", false));
        } else {
            imageView.setVisibility(View.GONE);
            TextView initials = (TextView) rootView.findViewById(R.id.initial);
            initials.setVisibility(View.VISIBLE);
            initials.setText(StringUtils.getInitials(attendee.get("firstname"), attendee.get("name")));
        }

        name.setText(attendee.get("firstname") + " " + attendee.get("name"));

        String functionText = attendee.get("function", "");
        // With function "Manager" and a company "Org", the text is "Manager, Org". With an empty
        // function it is " Org", with a leading space. With no company, only the function is
        // shown.
        function.setText(attendee.has("company") ? functionText + (functionText.length() > 0 ? ", " : " ") + attendee.get("company") : functionText);

        // Single quotes are doubled so the id can sit inside the quoted SQL literal; for example,
        // "a'b" becomes "a''b".
        String escapedAttendeeId = attendeeId == null ? null : attendeeId.replace("'", "''");
        List<DataRecord> checkins = Database.query(String.format("SELECT * FROM checkins WHERE attendeeid == '%1$s' AND deleted != '1' ORDER BY time DESC", escapedAttendeeId));
        List<ListItem> items = new ArrayList<>();
        for (DataRecord checkin : checkins) {
            // The parent table name is the parent type with "s" added, so parenttype "session"
            // looks in "sessions".
            DataRecord parent = Database.getFirst(checkin.get("parenttype") + "s", "id", checkin.get("parentid"));
            // The time column is parsed as epoch milliseconds, the unit that new Date(long)
            // expects.
            long timestamp = Long.valueOf(checkin.get("time"));
            // Only action "checkin" gets the checked-in label. Any other value, including a
            // missing one, gets the checked-out label.
            String text = String.format(checkin.get("action", "").equals("checkin") ? Translations.get("checkin_label_checked_in_at_android") : Translations.get("checkin_label_checked_out_at_android"), DateFormatter.formatTime(getActivity(), new Date(timestamp)));
            items.add(new ListItem(checkin.get("id"), parent.get("name"), text, null, null));
        }

        listAdapter = new ListItem.ItemAdapter(getActivity(), items);
        setListAdapter(listAdapter);


        // Swiping a row away deletes that check-in
        SwipeDismissListener listener = new SwipeDismissListener(getListView(), this);
        getListView().setOnTouchListener(listener);
        getListView().setOnScrollListener(listener.getScrollListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_checkin_attendee_detail, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        // The positions come highest first, so removing a row never shifts the positions of rows
        // still to be handled.
        for (int position : reverseSortedPositions) {
            ListItem item = (ListItem) listView.getItemAtPosition(position);

            // The record is deleted before the row is removed, and the row's ListItem id
            // is the check-in id.
            CheckinCounter.deleteCheckin(getActivity(), item.getId());

            listAdapter.remove(item);
        }
    }

    @Override
    public boolean canDismiss(int position) {
        // Every row can be swiped away.
        return true;
    }

}
