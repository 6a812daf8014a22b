/*
 * Lets the user tick attendees of an event as meeting invitees and hands the chosen ids back as
 * one comma-separated string. The selection lives in selectedIds, which is seeded from the
 * "invitees" argument, toggled by row taps and read by the adapter each time a row is bound. With
 * an event id, search text filters the local attendees table directly. Without one, each change in
 * the search text starts a server search on a background thread, saves the results locally and
 * posts message 1 to the handler, which re-runs the local query. The Done item sets done, so
 * onBackPressed returns the joined ids as RESULT_OK and passes them to the callback.
 */
package app.meeting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.ListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ServerDataStore;
import com.melvovio.app.views.ActionBarSearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import localization.Translations;
import database.Database;
import session.UserSession;

public class AttendeePickerFragment extends ListFragment{
    private ActionBarSearch searchHelper;
    /**
     * Both come from the fragment arguments; invitees is a comma-separated id list and is
     * overwritten with the current selection only when Done was pressed.
     */
    private String eventId, invitees;

    /**
     * Set only by the Done menu item, and it decides whether onBackPressed reports RESULT_OK or
     * RESULT_CANCELED.
     */
    private boolean done;
    /**
     * Ids keep their insertion order, so joining them gives the result string; the contains check
     * on tap keeps an id from being added twice.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();

    private InviteesCallback callback;
    /**
     * Stays true until the first search without an event id, so until then queryAttendees shows an
     * empty list with the "start typing" prompt instead of running SQL.
     */
    private boolean localOnly = true;

    /**
     * Serializable so the owning screen can pass itself through the "interface" argument.
     */
    interface InviteesCallback extends Serializable {

        void onInviteesChanged(String invitees);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * message 1 from the search thread is handled there rather than on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String search = msg.getData().getString("KEY");
                    // The server search can finish after the view is gone, and then the query is
                    // skipped.
                    if (getView() != null) queryAttendees(search);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns records into list items, dropping the signed-in attendee, sets a fresh adapter and
     * toggles the empty placeholder. It also dismisses the progress dialog that a server search
     * opened.
     */
    private void showAttendees(List<DataRecord> attendees) {

        List<ListItem> list = new ArrayList<ListItem>();

        String userId = UserSession.getAttendeeId(getContext());

        for (DataRecord a : attendees) {
            // When no attendee id is stored, userId is null and equals never matches, so no row is
            // dropped.
            if (!a.get("id").equals(userId))
                list.add(new ListItem(a.get("id"), a.get("name"), null, null, null));
        }

        setListAdapter(new InviteeAdapter(getActivity(), list));
        // With no rows, the text depends on whether an event id exists: the larger "start typing"
        // prompt without one, "no items" with one.
        if (list.size() == 0) {

            if(StringUtils.isEmpty(eventId)){
                ((TextView) getView().findViewById(R.id.empty)).setText(Translations.get("attendees_label_start_typing"));
                ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
            } else {
                ((TextView) getView().findViewById(R.id.empty)).setText(Translations.get("attendee_label_no_items"));
            }

            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);

            if(StringUtils.isEmpty(eventId)){
                ((TextView) getView().findViewById(R.id.empty)).setText(Translations.get("attendees_label_start_typing"));
                ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
            } else {
                ((TextView) getView().findViewById(R.id.empty)).setText(Translations.get("attendee_label_no_items"));
            }
        } else {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
        }

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }



    /**
     * Without an event id and before any server search, the result is an empty list. Otherwise it
     * matches the search on first name or last name with LIKE, e.g. "an" becomes "%an%"; an empty
     * search gives "%%", which matches every non-null name.
     */
    private void queryAttendees(String search) {
        List<DataRecord> attendees = null;

        if(StringUtils.isEmpty(eventId) && localOnly) {
            attendees = new ArrayList<DataRecord>();
        } else {
            String userId = UserSession.getAttendeeId(getContext());
            // Without a stored attendee id, the id filter is left out of the query.
            if (userId != null) {
                attendees = Database
                        .rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND id !=?  AND " +
                                " (firstname  LIKE ? OR name  LIKE ? )" +
                                "ORDER BY name COLLATE NOCASE", new String[]{eventId, userId, "%" + search + "%", "%" + search + "%"});
            } else {
                attendees = Database
                        .rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND " +
                                " (firstname  LIKE ? OR name  LIKE ? )" +
                                "ORDER BY name COLLATE NOCASE", new String[]{eventId, "%" + search + "%", "%" + search + "%"});
            }
        }

        showAttendees(attendees);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {


        ListItem item = (ListItem) l.getItemAtPosition(position);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);

        // Toggles membership and mirrors it in the tapped row's checkbox; the adapter repeats this
        // check when rows are recycled.
        if (selectedIds.contains(item.getId())) {
            selectedIds.remove(item.getId());
            checkBox.setChecked(false);
        } else {
            selectedIds.add(item.getId());
            checkBox.setChecked(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused view already holds the current selection, so reading the arguments again would
        // reset it.
        if(viewReused) return;

        eventId = getArguments().getString("eventid");
        invitees = getArguments().getString("invitees");
        callback = (InviteesCallback) getArguments().get("interface");

        // For example "4,9" becomes ["4", "9"]; an empty string gives an empty selection.
        selectedIds = new ArrayList<String>(Arrays.asList(TextUtils.split(invitees, ",")));

        // Without an event id there is nothing to list yet, so only the prompt is shown.
        if(StringUtils.isEmpty(eventId)) {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);

            ((TextView) getView().findViewById(R.id.empty)).setText(Translations.get("attendees_label_start_typing"));
            ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);

        } else {
            queryAttendees("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 584 is matched in onOptionsItemSelected to finish picking.
        menu.add(0, 584, 0, Translations.get("meetingrequest_action_done")).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        searchHelper = new ActionBarSearch(this);
        searchHelper.createMenu(menu, inflater);
        searchHelper.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Shows every menu item again, Done included. Returning false leaves the default
                // submit handling to the SearchView.
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }

                // No event id means the attendees must come from the server search.
                if(StringUtils.isEmpty(eventId)) {
                    localOnly = false;
                    // Dismissed in showAttendees once the handler message arrives.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();

                    // Drop cached attendees that are not already invited before storing the search results
                    if (!invitees.isEmpty()) {
                        // One placeholder per invitee, e.g. "4,9" gives "?,?" and DELETE ... NOT
                        // IN (?,?).
                        String inviteesArray[] = invitees.split(",");
                        String q = "";
                        for (String s : inviteesArray) {
                            if (!q.isEmpty()) q += ",";
                            q += "?";
                        }
                        Database.rawQueryList("DELETE FROM attendees WHERE id NOT IN (" + q + ");", inviteesArray);
                    }

                    // A final copy so the Runnable can capture it.
                    final String query = newText;

                    // The network call and database writes run off the UI thread, and this block
                    // touches no views; the result goes back only through the handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> list = new ArrayList<NameValuePair>();
                            list.add(new BasicNameValuePair("eventid", eventId));
                            list.add(new BasicNameValuePair("search", query));
                            list.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(getActivity(), eventId)));
                            list.add(new BasicNameValuePair("userid", UserSession.getUserId(getContext())));
                            String response = ApiClient.fetch("attendees/search", list);

                            try {
                                // The expected shape is {"data":{"attendees":[...]}}. An empty
                                // response saves nothing, but the message is still sent, so the
                                // list refreshes and the dialog closes. The inner try lets one bad
                                // record fail without stopping the rest.
                                if (!response.isEmpty()) {
                                    JSONObject obj = new JSONObject(response);
                                    JSONObject dataObj = obj.getJSONObject("data");

                                    JSONArray ja = dataObj.getJSONArray("attendees");
                                    for (int i = 0; i < ja.length(); i++) {
                                        try {
                                            ServerDataStore.save("attendees", ja.getJSONObject(i));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception ee){
                                ee.printStackTrace();
                            }

                            // What carries the query back: handleMessage reads "KEY" and calls
                            // queryAttendees with it.
                            Message message = handler.obtainMessage(1);
                            message.getData().putString("KEY", query);
                            handler.sendMessage(message);
                        }
                    }).start();
                } else {


                    // With an event id, filtering runs synchronously on the local table. Empty
                    // text falls back to queryAttendees(""), which lists everyone.
                    String userId = UserSession.getAttendeeId(getContext());
                    List<DataRecord> id_list = null;
                    if(!StringUtils.isEmpty(newText)) {
                        if (userId != null) {
                            id_list = Database.rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND id !=?" +
                                    " AND (firstname  LIKE ? OR name LIKE ?)" +
                                    " ORDER BY name COLLATE NOCASE", new String[]{eventId, userId, "%" + newText + "%", "%" + newText + "%"});
                        } else {
                            id_list = Database.rawQueryList("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? " +
                                    " AND (firstname  LIKE ? OR name LIKE ?)" +
                                    " ORDER BY name COLLATE NOCASE", new String[]{eventId, "%" + newText + "%", "%" + newText + "%"});
                        }
                        showAttendees(id_list);
                    } else {
                        queryAttendees("");
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuse the already inflated view when the fragment view is recreated
        if (rootView == null) {
            // One view is kept for the fragment's lifetime. A reused view is detached from its old
            // parent first, because a view that still has a parent cannot be added to the new
            // container.
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (rootView.getParent() != null) ((android.view.ViewGroup) rootView.getParent()).removeView(rootView);
            // Tells onActivityCreated to skip re-initialising.
            viewReused = true;
        }

        return rootView;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Setting done before the back navigation makes onBackPressed report the selection.
        if (item.getItemId() == 584) {
            done = true;
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TCActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * On Done, the selection is joined into invitees and returned as RESULT_OK; otherwise
     * RESULT_CANCELED is set and invitees keeps its argument value. Both paths pass invitees to
     * the callback. Returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (done) {
            Intent i = new Intent();
            // For example ["4", "9"] gives "4,9"; an empty selection gives "".
            invitees = TextUtils.join(",", selectedIds);
            i.putExtra("invitees", invitees);
            setResult(Activity.RESULT_OK, i);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }

        callback.onInviteesChanged(invitees);

        return false;
    }



    /**
     * Rows are inflated once per recycled view, with the initial, icon and two subtitles hidden.
     * The checkbox is not clickable, so taps reach onListItemClick. Its checked state is reset
     * from selectedIds on every bind, so recycled rows carry no stale state.
     */
    private class InviteeAdapter extends ArrayAdapter<ListItem> {
        public InviteeAdapter(Context context, List<ListItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_checkbox,
                        parent, false);

                convertView.findViewById(R.id.initial).setVisibility(View.GONE);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
                convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
            }

            ListItem item = getItem(position);

            TextView nameTV = (TextView) convertView.findViewById(R.id.text);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            nameTV.setText(item.getTitle());
            checkBox.setClickable(false);
            checkBox.setChecked(selectedIds.contains(item.getId()));

            return convertView;
        }
    }
}
