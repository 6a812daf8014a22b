/*
 * Lists, for the mode and parent given in the fragment's arguments, one row per attendee returned
 * by CheckinCounter, each showing the attendee's name, the latest action with its time, the
 * company and the image. The list is rebuilt from the database on every resume, so it reflects
 * check-ins made while another screen was open. Tapping a row opens the attendee detail, keyed by
 * the row's attendee id.
 */
package app.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import checkindata.CheckinCounter;
import localization.Translations;

/**
 * The attendees of a parent's check-ins by mode (0 all checked in, 1 in now, 2 checked out), each
 * with their latest check-in; a tap opens the attendee's check-in history.
 */
public class CheckinListFragment extends BaseFragment {
    /**
     * The extras use exactly the keys that load later reads from getArguments(): "mode",
     * "parenttype" and "parentid".
     */
    public static Intent createIntent(int mode, String parentType, String parentId) {
        return new Intent().putExtra("mode", mode).putExtra("parenttype", parentType).putExtra("parentid", parentId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    void load() {
        // Before onCreateView or after the view is destroyed, getView() is null, and load returns
        // without touching the list.
        if (getView() == null) return;
        List<Object> rows = new ArrayList<>();
        for (DataRecord checkin : new CheckinCounter(getContext(), getArguments().getString("parenttype"), getArguments().getString("parentid"))
                .getAttendees(getArguments().getInt("mode"))) {
            // Only an action of exactly "checkin" gets the checked-in label; any other value,
            // including a missing one, is shown as checked out.
            String action = Translations.get("checkin".equals(checkin.get("action")) ? "checkin_label_checked_in" : "checkin_label_checked_out");
            // The time value must parse as a long of epoch milliseconds, or Long.parseLong throws;
            // it is shown in the device's 12- or 24-hour time format.
            rows.add(new ListItem(checkin.get("attendeeid"), StringUtils.joinNames(checkin.get("firstname"), checkin.get("name")),
                    action + " " + DateFormat.getTimeFormat(getContext()).format(Long.parseLong(checkin.get("time"))), checkin.get("company"),
                    checkin.get("imageurl")));
        }
        setListAdapter(new ListItem.ItemAdapter(getContext(), rows, R.drawable.profile_anonymous));
        // The empty-state view is shown only when the query returned no rows.
        getView().findViewById(R.id.no_content).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        ListItem attendee = (ListItem) list.getItemAtPosition(position);
        Navigator.open(getActivity(), new Intent().putExtra("attendeeid", attendee.getId()), Navigator.REQUEST_DETAIL, attendee.getTitle());
    }
}
