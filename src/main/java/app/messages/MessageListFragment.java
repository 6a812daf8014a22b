/*
 * Shows the user's message conversations in a list. Each resume runs the caller's SQL query, turns
 * every cursor row into a ListItem whose id is "messages:<row id>", and hands the items to an
 * inner adapter. A click splits that id back into a table name and a row id, marks the row read in
 * that table, opens the detail screen and sends a launcher update broadcast. The adapter re-reads
 * the read flag from the database on every bind. When the checkbox layout is active, it records
 * checked items in selectedIds, which each load replaces with an empty list.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import database.Database;
import localization.Translations;
import session.UserSession;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List of message conversations built from a raw SQL query supplied by the caller; rows become
 * ListItems with ids of the form "<table>:<row id>".
 */
public class MessageListFragment extends ListFragment {

    private View rootView;

    private MessageAdapter adapter;

    /**
     * Holds the value passed to setSelectedPosition, which is used as the adapter's layout
     * resource id; -1 means none was set, so the adapter keeps its default layout.
     */
    private int selectedPosition = -1;
    /**
     * The SQL run by loadMessages. It must take exactly three positional arguments, bound in order
     * as user id, current event id and app id.
     */
    private String query;

    /**
     * Ids of checked rows. It is null until the first load and replaced by an empty list on every
     * load, so selections do not survive a resume.
     */
    private ArrayList<String> selectedIds;

    public static MessageListFragment newInstance(String query){
        MessageListFragment listFragment = new MessageListFragment();
        listFragment.query = query;

        return listFragment;
    }

    public void loadMessages() {
        // Without an attached activity there is no context for dates, strings or the adapter, so
        // nothing is loaded.
        if (getActivity() == null) {
            return;
        }

        selectedIds = new ArrayList();

        // Stored timestamps are read as GMT text in year-month-day hour:minute:second form before
        // being formatted for display.
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        inputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String dateSetting = DeviceUtils.getDateSettings(getActivity(), EventSession.getCurrent().getId());

        String userId = UserSession.getUserId(getActivity());
        // A user with no id binds "-1", so the query still receives all three arguments.
        if (userId == null) {
            userId = "-1";
        }

        ArrayList<ListItem> convItems = new ArrayList<>();
        try {

            // The arguments bind to the query's placeholders in this order. Any exception below
            // jumps to the log, and the list then shows only the rows built before the failure.
            Cursor cursor = Database.getDatabase().rawQuery(query, new String[]{userId, EventSession.getCurrent().getId(), AppLogger.appId});
            if (cursor.moveToFirst()) {
                int dateTimeCreatedIndex = cursor.getColumnIndex("timestampcreated");
                int titleIndex = cursor.getColumnIndex("title");
                int meetingconfirmedIndex = cursor.getColumnIndex("meetingconfirmed");
                int descriptionIndex = cursor.getColumnIndex("description");
                int idIndex = cursor.getColumnIndex("id");

                int mdIdIndex = cursor.getColumnIndex("name");
                int senderIndex = cursor.getColumnIndex("senderusername");

                int eventIdIndex = cursor.getColumnIndex("eventid");

                do {
                    String date = "";
                    try {
                        String time = cursor.getString(dateTimeCreatedIndex);
                        Date d = inputDateFormat.parse(time);
                        // Messages from today show only the time, older ones only the date. A
                        // missing or unparsable timestamp is caught here and leaves the date
                        // empty.
                        if (DateUtils.isToday(d.getTime())) {
                            date = DateFormatter.formatTime(getActivity()
                                    , d, dateSetting);
                        } else {
                            date = DateFormatter.formatDate(getActivity()
                                    , d, dateSetting);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The sender label falls back from the name column, to a non-empty sender user
                    // name, to the title.
                    String name = null;
                    if (cursor.getString(mdIdIndex) != null)
                        name = cursor.getString(mdIdIndex);
                    else if (cursor.getString(senderIndex) != null && !cursor.getString(senderIndex).isEmpty())
                        name = cursor.getString(senderIndex);
                    else if (cursor.getString(titleIndex) != null)
                        name = cursor.getString(titleIndex);

                    // When no label was found, or it is the literal "Push", the name of the row's
                    // event is used. If the row has no event, the app's own name is used instead,
                    // and the app_name string is the default when that row lacks a name.
                    if (name == null || name.equals("Push")) {
                        String eventId = cursor.getString(eventIdIndex);
                        if (eventId == null) {
                            name = Database.selectRow("app", "id", AppLogger.appId).getValue("name", getString(R.string.app_name));
                        } else {
                            name = Database.selectRow("events", "id", eventId).getValue("name", getString(R.string.app_name));
                        }
                    }

                    String msg = cursor.getString(titleIndex);
                    String meetingconfirmed = cursor.getString(meetingconfirmedIndex);

                    // The status built from the meetingconfirmed value supplies both the read flag
                    // and an optional label. For example, title "Lunch" with label L becomes
                    // "Lunch (L)".
                    Meetings.MeetingStatus status = new Meetings.MeetingStatus(getActivity(), meetingconfirmed);
                    if (status.hasLabel())
                        msg += String.format(" (%1$s)", status.getLabel());

                    // Empty or push titles fall back to the description
                    if (msg == null || msg.equals("") || msg.equals("Push")) {
                        msg = cursor.getString(descriptionIndex);
                    }

                    // Every row gets the "messages" prefix, so both clicks and binds look the row
                    // up in the messages table.
                    ListItem convItem = new ListItem("messages:" + cursor.getString(idIndex), status.isRead(), name,
                            msg, date
                            , null);

                    convItems.add(convItem);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            AppLogger.LogWriter.log("MessageList", "Error while parsing the DB data : " + e.getMessage());
        }

        // A new adapter is built on each load, so any layout set earlier has to be reapplied from
        // selectedPosition.
        adapter = new MessageAdapter(convItems);

        if (selectedPosition != -1)
            adapter.setLayoutResId(selectedPosition);

        setListAdapter(adapter);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Requires a prior loadMessages, since the adapter is created there. Setting the list
        // adapter again rebinds all rows with the new layout.
        adapter.setLayoutResId(selectedPosition);

        setListAdapter(adapter);

        // Stored so the next load keeps this layout.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports this screen once per creation, using the same module id "65" that the click
        // broadcast sends.
        ContentUtils.trackScreen(this, ContentUtils.buildKey("65", "list", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated. A reused view is first detached
        // from its old parent, because Android refuses to add a view that already has one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the rows and their read state each time the fragment
        // returns.
        loadMessages();
    }

    @Override
    public void onListItemClick(ListView l, View arg1, int position, long id) {

        // Item ids have the form "<table>:<row id>"
        ListItem convItem = (ListItem) l.getItemAtPosition(position);
        // For an id such as "messages:42", the table is "messages" and the row id is "42". An id
        // without a colon throws here.
        String msgType = convItem.getId().split(":")[0];
        String idInDb = convItem.getId().split(":")[1];

        ContentValues cv = new ContentValues();
        cv.put("read", "1");
        // Single quotes are doubled so the id stays one SQL string literal; for example, a'b
        // becomes 'a''b'.
        Database.update(msgType, cv, "id == '" + idInDb.replace("'", "''") + "'");

        // A push row opens the detail screen with its title as text. A messages row passes its row
        // id and uses the title as the screen title.
        if (msgType.equals("push")) {
            Intent i = new Intent();
            i.putExtra("text", convItem.getTitle());

            Navigator.navigate(getActivity(), i, Navigator.detailTarget
                    , Translations.getString("inbox_title_detail"));

        } else if (msgType.equals("messages")) {
            Intent i = new Intent();
            i.putExtra("id", idInDb);

            Navigator.navigate(getActivity(), i, Navigator.detailTarget
                    , convItem.getTitle());
        }

        Bundle extras = new Bundle();
        extras.putString("MODULE_TYPE_ID", "65");
        // The action name is the package name with "ACTION_UPDATE_LAUNCHER" appended directly,
        // with no separator.
        AppConfig.sendBroadcast(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
    }

    /**
     * Binds ListItems to rows of the current layout, showing title, date and subtitle with the
     * icon hidden.
     */
    private class MessageAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        /**
         * The layout inflated for new rows; setLayoutResId replaces it.
         */
        private int layoutResId = R.layout.cell_tcobject_time_old;
        /**
         * Resolved once per adapter and applied to all three text views of every row.
         */
        private int textColor;

        public MessageAdapter(List<ListItem> convItems) {
            super(getActivity(), 0, convItems);

            textColor = Translations.getColor("textcolor");

            inflater = LayoutInflater.from(getActivity());
        }

        public void setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            Object item = getItem(position);
            // Any item that is not exactly a ListItem is shown as an empty view.
            if (item.getClass() != ListItem.class) {
                return new View(getContext());
            }

            final ListItem conv = (ListItem) item;
            if (row == null) {
                // Recycled rows are reused as given, so they keep whatever layout they were
                // inflated with.
                row = inflater.inflate(layoutResId, null);
            }

            // Recycled rows carry styles from the item they last showed, so those styles are reset
            // before this item is applied.
            ViewUtils.resetStyle((TextView) row.findViewById(R.id.text));
            ViewUtils.resetStyle((TextView) row.findViewById(R.id.sub1));
            ViewUtils.resetStyle((TextView) row.findViewById(R.id.sub2));

            TextView title = (TextView) row.findViewById(R.id.text);
            TextView date = (TextView) row.findViewById(R.id.sub1);
            TextView sub = (TextView) row.findViewById(R.id.sub2);

            row.findViewById(R.id.icon).setVisibility(View.GONE);

            title.setTextColor(textColor);
            date.setTextColor(textColor);
            sub.setTextColor(textColor);

            try {
                if (conv.getTitle() == null)
                    title.setVisibility(View.GONE);
                else
                    title.setText(DisplayUtils.cleanText(Html.fromHtml(conv.getTitle()).toString()));

                // Read state is looked up in the database on every bind rather than taken from the
                // item, so a click's update shows on the next bind. A missing row or read value
                // counts as read.
                boolean unread = Database.selectRow(conv.getId().split(":")[0], "id", conv.getId().split(":")[1]).getValue("read", "1").equals("0");
                if (unread)
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                else
                    title.setTypeface(Typeface.DEFAULT);

                if (conv.getDate() != null) {
                    date.setText(DisplayUtils.cleanText(Html.fromHtml(conv.getDate()).toString()));
                    date.setVisibility(View.VISIBLE);
                } else {
                    date.setVisibility(View.GONE);

                    // Without a date, the title gets fixed margins in pixels to fill the row.
                    LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) title.getLayoutParams());
                    lp.setMargins(10, 15, 10, 15);
                    title.setLayoutParams(lp);
                }

                if (conv.getSubtitle() == null) {
                    sub.setVisibility(View.GONE);
                } else {
                    sub.setText(conv.getSubtitle());
                }

                // Checkbox handling applies only with the checkbox layout.
                if (layoutResId == R.layout.cell_tcobject_checkbox) {
                    CheckBox ch = (CheckBox) row.findViewById(R.id.checkbox);

                    if (conv.selectable)
                        ch.setVisibility(View.VISIBLE);
                    else
                        ch.setVisibility(View.INVISIBLE);

                    // The listener is replaced before setChecked, so restoring this item's state
                    // on a recycled row cannot alter the item the row showed before. The callback
                    // keeps selectedIds free of duplicates.
                    ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if (isChecked) {
                                if (!selectedIds.contains(conv.getId())) selectedIds.add(conv.getId());
                                conv.setChecked(true);
                            } else {
                                selectedIds.remove(conv.getId());
                                conv.setChecked(false);
                            }
                        }
                    });
                    ch.setChecked(conv.isChecked());
                }

                return row;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when binding threw; the error is printed and a blank view is shown
            // instead.
            return new View(getContext());
        }
    }

    public ArrayList<String> getSelectedIds() {
        // Returns the field itself, not a copy, and it is null before the first load.
        return selectedIds;
    }

}
