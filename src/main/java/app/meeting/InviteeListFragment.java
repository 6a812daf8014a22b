/*
 * Lists the invitees chosen for a meeting request and lets the user change them through the
 * attendee picker. The arguments give the event id and a comma-separated id list: an empty list
 * opens the picker at once, otherwise the names are loaded. The picker can report back in two
 * ways, by the "invitees" extra in onActivityResult or by the onInviteesChanged callback, since
 * this fragment passes itself as the picker's callback. Both reload the list or, for an empty
 * selection, set the result and close this screen. Back always returns the current list as
 * RESULT_OK.
 */
package app.meeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.ListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import localization.Translations;
import database.Database;

public class InviteeListFragment extends ListFragment implements AttendeePickerFragment.InviteesCallback {

    private String eventId, invitees;

    /**
     * Set by the callback so a later onActivityCreated reloads from the field instead of the
     * arguments.
     */
    private boolean inviteesLoaded;

    /**
     * Hands the current list, the event and this fragment as a serialized callback to the picker,
     * and waits for a result under REQ_PICKER.
     */
    private void openPicker() {
        Intent i = new Intent();
        i.putExtra("invitees", invitees);
        i.putExtra("eventid", eventId);
        i.putExtra("interface", (AttendeePickerFragment.InviteesCallback) this);


        Navigator.openForResult(getActivity(), i, Navigator.ATTENDEE_PICKER_ACTIVITY, Translations.get("meetingrequest_label_invitees"), REQ_PICKER);
    }

    /**
     * "? + 0" and "id + 0" make SQLite compare numerically, so the text id "12" matches an integer
     * 12. For example "3,12" gives IN (? + 0,? + 0) with args [eventId, "3", "12"].
     */
    private void loadInvitees() {
        String[] ids = invitees == null ? new String[0] : invitees.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("? + 0");
        }
        String[] args = new String[ids.length + 1];
        args[0] = eventId;
        System.arraycopy(ids, 0, args, 1, ids.length);

        List<DataRecord> attendees = Database
                .rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == ? AND id + 0 IN (" + placeholders + ") ORDER BY name COLLATE NOCASE", args);

        List<ListItem> list = new ArrayList<ListItem>();

        for (DataRecord a : attendees) {
            list.add(new ListItem(a.get("id"), a.get("name"), null, null, null));
        }

        // Unlike the picker, this list keeps the signed-in attendee if their id is in the list.
        setListAdapter(new ListItem.ItemAdapter(getActivity(), list));
    }

    private static final int REQ_PICKER = 786;

    /**
     * Opens the detail screen of the tapped attendee.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListItem item = (ListItem) l.getItemAtPosition(position);

        Intent i = new Intent();
        i.putExtra("id", item.getId());
        Navigator.open(getActivity(), i, Navigator.ATTENDEE_DETAIL_ACTIVITY, Translations.get("attendee_title_detail"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused view already shows the list.
        if(viewReused) return;

        // After the callback has supplied a list, the arguments would be stale.
        if (inviteesLoaded) {
            loadInvitees();
            return;
        }

        eventId = getArguments().getString("eventid");
        invitees = getArguments().getString("invitees");

        // With nothing to show yet, the picker opens first.
        if (invitees == null || invitees.isEmpty()) {
            openPicker();
        } else {
            loadInvitees();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Cancelling the picker closes this screen too.
        if(requestCode == REQ_PICKER && resultCode == Activity.RESULT_CANCELED){
            Navigator.close(this);
        }

        if (requestCode == REQ_PICKER && resultCode == Activity.RESULT_OK) {
            String invitees = data.getStringExtra("invitees");
            this.invitees = invitees;

            // An empty selection sets the result through onBackPressed and then closes this
            // screen.
            if (invitees == null || invitees.isEmpty()) {
                onBackPressed();
                Navigator.close(this);
            } else {
                loadInvitees();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The same id is matched in onOptionsItemSelected to reopen the picker.
        MenuItem item = menu.add(0, Menu.NONE + 0x4A2B, 0, Translations.get("meetingrequest_action_add_new"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (NetworkUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (rootView.getParent() != null) ((android.view.ViewGroup)rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == Menu.NONE + 0x4A2B) {
            openPicker();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TCActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Stores the picker's list; an empty one sets the result and closes this screen.
     */
    @Override
    public void onInviteesChanged(String invitees) {
        this.inviteesLoaded = true;
        this.invitees = invitees;
        if (invitees == null || invitees.isEmpty()) {
            onBackPressed();
            Navigator.close(this);
        }
    }


    /**
     * Returns the current list as RESULT_OK on every back press, whether or not it changed.
     */
    @Override
    public boolean onBackPressed(){
        Intent i = new Intent();
        i.putExtra("invitees", invitees);
        setResult(Activity.RESULT_OK, i);

        return super.onBackPressed();
    }

}
