package app.bravano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ObjectQueries;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.views.ActionBarSearch;

import java.util.ArrayList;

/**
 * Lists bravano of one event that have a map position and returns the chosen id to the caller
 * as an activity result.
 */
public class ExhibitorListFragment extends BaseListFragment {

    /**
     * Kept across view recreation so the inflated list and its adapter survive returning from the
     * back stack.
     */
    private View rootView;
    private boolean restoredView;

    private String eventId;

    /**
     * The caller reads the chosen exhibitor from the "id" extra of a RESULT_OK result.
     */
    private void finishWithId(String id) {
        Bundle result = new Bundle();
        result.putString("id", id);
        Intent data = new Intent();
        data.putExtras(result);
        setResult(Activity.RESULT_OK, data);
        Navigator.finish(this);
    }

    /**
     * Bravano whose x1 or y1 is 0, or whose mapid is '0', are left out because they have no
     * usable map position.
     */
    private void loadBravano() {
        // Quotes in the event id are doubled so the value stays inside the SQL literal
        String sql = "SELECT id, name, booth, imageurl, order_value"
                + " FROM bravano WHERE"
                + " bravano.eventid == '" + String.valueOf(eventId).replace("'", "''") + "'"
                + " AND x1 != 0 AND y1 != 0"
                + " AND mapid != '0'"
                + " GROUP BY bravano.id ORDER BY name";

        // Only name, booth and imageurl go into the column spec, even though id and order_value
        // are also selected.
        ArrayList<Object> exhibitors = new ArrayList<Object>(ObjectQueries.query(sql, new ObjectQueries.Mapping("name", "booth", "imageurl"), false));
        ListItem.ItemAdapter adapter = new ListItem.ItemAdapter(getActivity(), exhibitors, 1);

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows that are not ListItem instances are ignored, so only real entries finish
        // the screen.
        Object object = l.getItemAtPosition(position);
        if (object instanceof ListItem) {
            finishWithId(((ListItem) object).getId());
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before loadBravano, because the query filters on this id; a missing argument
        // becomes the literal text "null".
        eventId = getArguments().getString("eventid");

        // A reused view still has its adapter, so the query runs only on the first creation.
        if (!restoredView)
            loadBravano();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ActionBarSearch panel = new ActionBarSearch(this);
        panel.createMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once; a later call detaches the same view from its old parent so it
        // can be attached again without an exception.
        if (NetworkUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            restoredView = true;
        }
        return rootView;
    }
}
