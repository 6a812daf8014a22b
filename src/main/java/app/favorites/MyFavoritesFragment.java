/*
 * Builds a vertical column with one header and child list for each item type the user keeps. For
 * each of the four types, items runs a query chosen by table and mode, and addSection adds a
 * header and a FrameLayout holding a FavoritesFragment for that type. Types with no items are
 * skipped. When all four are empty, a single empty sessions section is added, so the screen still
 * shows the empty state. Conference bag items come from the personal table, while personal program
 * items come from persprog joined to the item table.
 */
package app.favorites;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import localization.Translations;
import session.UserSession;

/**
 * The user's personal program (argument mode "persprog") or conference bag ("confbag"): a list
 * (FavoritesFragment) for each type of item it holds.
 */
public class MyFavoritesFragment extends Fragment {
    /**
     * TYPES and TABLES are parallel arrays: index i in one must match index i in the other,
     * because addSection reads both with the same index.
     */
    private static final FavoritesFragment.ItemType[] TYPES = {FavoritesFragment.ItemType.Session, FavoritesFragment.ItemType.Exhibitor,
            FavoritesFragment.ItemType.Catalog, FavoritesFragment.ItemType.Other};
    private static final String[] TABLES = {"sessions", "bravano", "catalog", "other"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout sections = new LinearLayout(inflater.getContext());
        sections.setOrientation(LinearLayout.VERTICAL);
        return sections;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sections are added only when there is no saved state.
        if (savedInstanceState != null) return;
        // Any mode other than "confbag", including a missing argument, selects the personal
        // program.
        FavoritesFragment.ListMode mode = "confbag".equals(getArguments().getString("mode"))
                ? FavoritesFragment.ListMode.ConferenceBag : FavoritesFragment.ListMode.PersonalProgram;
        String eventId = EventSession.getInstance().getEventId();
        boolean shown = false;
        for (int i = 0; i < TYPES.length; i++) {
            List<Object> items = items(getContext(), mode, TABLES[i], eventId);
            if (items.isEmpty()) continue;
            addSection((ViewGroup) view, i, items, mode);
            shown = true;
        }
        // Without any item, the sessions' list shows the empty state.
        if (!shown) addSection((ViewGroup) view, 0, new ArrayList<Object>(), mode);
    }

    private void addSection(ViewGroup view, int type, List<Object> items, FavoritesFragment.ListMode mode) {
        TextView header = new TextView(getContext());
        // The header key is built from the table name; for example, index 0 gives
        // "favorites_label_sessions".
        header.setText(Translations.get("favorites_label_" + TABLES[type]));
        header.setPadding(24, 16, 24, 8);
        view.addView(header);
        FrameLayout section = new FrameLayout(getContext());
        // Each section needs a distinct view id to serve as the container for its child fragment
        // transaction.
        section.setId(View.generateViewId());
        // A height of 0 with weight 1 splits the column's height equally among the sections; with
        // three sections, each gets a third.
        view.addView(section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        getChildFragmentManager().beginTransaction().add(section.getId(),
                FavoritesFragment.newInstance(new ListItem.ItemAdapter(getContext(), items, 0), TYPES[type], mode)).commit();
    }

    /** The items of the table that the user keeps, as rows of the list. */
    private static List<Object> items(Context context, FavoritesFragment.ListMode mode, String table, String eventId) {
        List<Object> items = new ArrayList<>();
        // Links (other) are kept in the conference bag only.
        if (table.equals("other") && mode == FavoritesFragment.ListMode.PersonalProgram) return items;
        String sql;
        String[] args;
        // Links are stored only in personal, with their shown name taken from the extra column, so
        // no join is needed.
        if (table.equals("other")) {
            sql = "SELECT id, extra AS name FROM personal WHERE type = 'confbag' AND deleted = '0' AND table_value = 'other' AND eventid = ?";
            args = new String[]{eventId};
        } else if (mode == FavoritesFragment.ListMode.ConferenceBag) {
            // The table name is concatenated into the SQL, while the event id and table_value are
            // bound parameters; the table name here always comes from TABLES.
            sql = "SELECT " + table + ".id, " + table + ".name FROM personal JOIN " + table + " ON " + table + ".id = personal.tableid"
                    + " WHERE personal.type = 'confbag' AND personal.deleted = '0' AND personal.table_value = ? AND personal.eventid = ?";
            args = new String[]{table, eventId};
        } else {
            // Selects the persprog column holding the item's id: sessionid for sessions, bravanoid
            // for bravano, and catalogid otherwise.
            String column = table.equals("sessions") ? "sessionid" : table.equals("bravano") ? "bravanoid" : "catalogid";
            sql = "SELECT " + table + ".id, " + table + ".name FROM persprog JOIN " + table + " ON " + table + ".id = persprog." + column
                    + " WHERE persprog.eventid = ? AND persprog.registrantid = ? ORDER BY " + table + ".name";
            // Personal program rows are limited to the signed-in user's registrant id as well as
            // the event.
            args = new String[]{eventId, UserSession.getUserId(context)};
        }
        for (DataRecord row : Database.rawQueryList(sql, args)) {
            // Each row carries only its id and name; the other ListItem fields stay null.
            items.add(new ListItem(row.get("id"), row.get("name"), null, null, null));
        }
        return items;
    }
}
