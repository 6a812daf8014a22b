/*
 * Shows a two-column list of events from the local database, grouped into current, permanent,
 * future and past sections. Each section starts with a translated label and is followed by its
 * ListItem rows. onCreateView inflates the root view once and reuses it afterwards, setting
 * viewReused so that onActivityCreated skips all of its setup on later passes. onActivityCreated
 * sets the background, forwards at once to an event given in the arguments, and then runs four
 * queries compared against today's date string. Tapping a row starts a background sync, selects
 * the event in EventSession and navigates for a result with the event id.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.FieldRecord;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ListItem.ItemAdapter;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImageLoader.ImageCallback;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewGroupUtils;

import localization.Translations;
import database.Database;
import app.messages.SyncHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Event picker list. Builds sections for current, permanent, future and past events, each headed
 * by a label string, with ListItem rows underneath.
 */
public class EventsFragment extends BaseListFragment {

    /**
     * Views of the update prompt. onCreateView looks them up again on every call, including when
     * it reuses the root view, and onResume toggles updateBox.
     */
    private TextView      updateText;
    private Button        updateButton;
    private LinearLayout  updateBox;

    /**
     * The tapped object is read through the adapter because the list mixes String header labels
     * with ListItem rows.
     */
    @Override
    public void onListItemClick(ListView parent, final View v, int position, long id) {
        ListAdapter l = parent.getAdapter();
        Object obj = l.getItem(position);

        // The sync runs on its own thread, so the tap isn't blocked. Nothing waits for it, and it
        // starts for every tap, including taps on header labels.
        new Thread(new Runnable(){
            @Override
            public void run() {
                SyncHelper.sync(getActivity());
            }
        }).start();

        // Section headers are plain label strings, so only ListItem rows open an event. An
        // exact class match means a subclass of ListItem would be ignored.
        if(obj.getClass() == ListItem.class){
            String eventId = ((ListItem) obj).getEventId();
            // The event is selected in EventSession before navigating, and the same id also
            // travels as the "eventid" extra of the result request.
            EventSession.getInstance().selectEvent(getContext(), eventId);
            Intent data = new Intent();
            data.putExtra("eventid", eventId);
            Navigator.navigateForResult(getActivity(), data, Navigator.EVENT_REQUEST, "");

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When onCreateView handed back a reused root view, everything below is skipped: the
        // background, the navigation for an "eventid" argument and the list rebuild.
        if (viewReused) return;

        View root = getView().findViewById(R.id.main);

        // An empty background image string falls back to a plain translated color. Otherwise the
        // image loads asynchronously and is applied in the callback.
        if(StringUtils.isEmpty(Translations.getString("iPhone5launcherBackground")))
            root.setBackgroundColor(Translations.getColor("launcherBackgroundColor"));
        else
            ImageLoader.load(Translations.getString("iPhone5launcherBackground"), new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // The callback may fire after the view is gone, so both getView() and the main
                    // child are checked for null before the bitmap is set.
                    View root = getView();

                    if (root == null) return;
                    root = root.findViewById(R.id.main);

                    if (root == null) return;
                    root.setBackground(new BitmapDrawable(TCApplication.getInstance().getResources(), bitmap));
                }
            });

        // When started with an "eventid" argument, the fragment selects that event and navigates
        // straight to it, passing "linktomodule" through when present. The list below is still
        // built afterwards.
        if (getArguments().containsKey("eventid")) {
            String eventId = getArguments().getString("eventid");
            EventSession.getInstance().selectEvent(getContext(), eventId);

            Intent data = new Intent();
            data.putExtra("eventid", eventId);
            if (getArguments().containsKey("linktomodule")) {
                data.putExtra("linktomodule", getArguments().getString("linktomodule"));
            }

            Navigator.navigateForResult(getActivity(), data, Navigator.EVENT_REQUEST, "");
        }

        // today's date as yyyy-MM-dd
        Date now = new Date();
        // getYear counts from 1900 and getMonth from zero. For example, a month index of 2 with
        // day 5 yields "-03-05" after padding. The zero padding keeps the string comparable
        // character by character with the stored yyyy-MM-dd values in the queries.
        String result = now.getYear() + 1900 + "-";
        if (now.getMonth() + 1 < 10) {
            result += "0";
        }
        result += (now.getMonth() + 1) + "-";
        if (now.getDate() < 10) {
            result += "0";
        }
        result += now.getDate();

        // Holds String labels for section headers and ListItem rows in display order. EventAdapter
        // and onListItemClick tell them apart by their type.
        List<Object> items = new ArrayList<>();

        // query current event ( where datefrom <= now <= dateto )
        List<FieldRecord> cons = Database.query("SELECT * FROM events WHERE datefrom <= '" + result + "' AND dateto >= '" + result + "'"
                + " AND id NOT IN (SELECT id FROM 'notaccessibleevents') ORDER BY datefrom ASC, dateto ASC");

        // A label is added only when its query returns rows, so an empty section leaves no header.
        if (cons.size() > 0) {
            items.add(Translations.getLabel("event_label_current"));
        }

        for (FieldRecord con : cons) {
            con.prepareImage("thumblogo");
            Date from;
            Date to;
            // Both bounds are parsed as yyyy-MM-dd. If either parse fails, both are reset to the
            // current time, so the row usually shows a single date.
            try {
                from = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(con.getField("datefrom"));
                to = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(con.getField("dateto"));
            } catch (ParseException e) {
                from = new Date();
                to = new Date();
                e.printStackTrace();
            }

            String date = DateFormatter.format(getActivity(), from);

            // Equal bounds, as for a one-day event, show one formatted date. Otherwise the text
            // becomes "from - to".
            if (!from.equals(to)) {
                date += " - " + DateFormatter.format(getActivity(), to);
            }

            // The venue name comes from the first venues row whose id matches venueid, with a
            // single space as the default. The thumbnail defaults to an empty string.
            ListItem event_item = new ListItem(con.getField("id"), con.getField("name"), date,
                    Database.findFirst("venues", "id", con.getField("venueid")).getField("name", " "), con.getField("thumblogo", ""));

            items.add(event_item);
        }

        // query permanent event ( where datefrom == '1970-01-01' )
        cons = Database.query("SELECT * FROM events WHERE datefrom = '1970-01-01'"
                + " AND id NOT IN (SELECT id FROM 'notaccessibleevents')");

        // Permanent events are the rows whose datefrom equals the fixed marker date. The past
        // query excludes that date, so these rows don't appear there.
        if (cons.size() > 0) {
            items.add(Translations.getLabel("event_label_permanent_event"));
        }

        for (FieldRecord con : cons) {
            con.prepareImage("thumblogo");

            // Permanent rows show a translated label in place of a date range.
            String date = Translations.getLabel("event_label_permanent");

            ListItem event_item = new ListItem(con.getField("id"), con.getField("name"), date, Database.findFirst("venues", "id", con.getField("venueid")).getField("name", " "), con.getField("thumblogo", ""));

            items.add(event_item);
        }

        // query future event ( where datefrom > now )
        cons = Database.query("SELECT * FROM events WHERE datefrom > '" + result + "'"
                + " AND id NOT IN (SELECT id FROM 'notaccessibleevents') ORDER BY datefrom ASC");

        // Future events start after today and are listed with the earliest start first.
        if (cons.size() > 0) {
            items.add(Translations.getLabel("event_label_future"));
        }

        // Dates are formatted the same way as in the current section, including the fallback to
        // the current time on a parse failure.
        for (FieldRecord con : cons) {
            con.prepareImage("thumblogo");

            Date from;
            Date to;
            try {
                from = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(con.getField("datefrom"));
                to = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(con.getField("dateto"));
            } catch (ParseException e) {
                from = new Date();
                to = new Date();
                e.printStackTrace();
            }

            String date = DateFormatter.format(getActivity(), from);

            if (!from.equals(to)) {
                date += " - " + DateFormatter.format(getActivity(), to);
            }

            ListItem event_item = new ListItem(con.getField("id"), con.getField("name"), date, Database.findFirst("venues", "id", con.getField("venueid")).getField("name", " "), con.getField("thumblogo", ""));

            items.add(event_item);
        }

        // query past event ( where dateto < now and datefrom != 1970-01-01 (permanent event) )
        cons = Database.query("SELECT * FROM events WHERE dateto < '" + result + "' AND datefrom != '1970-01-01'"
                + " AND id NOT IN (SELECT id FROM 'notaccessibleevents') ORDER BY datefrom DESC, dateto DESC");

        // Past events ended before today and are listed with the most recent first.
        if (cons.size() > 0) {
            items.add(Translations.getLabel("event_label_past"));
        }

        // Same date parsing and range text as the current and future sections.
        for (FieldRecord con : cons) {
            con.prepareImage("thumblogo");

            Date from;
            Date to;
            try {
                from = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(con.getField("datefrom"));
                to = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(con.getField("dateto"));
            } catch (ParseException e) {
                from = new Date();
                to = new Date();
                e.printStackTrace();
            }

            String date = DateFormatter.format(getActivity(), from);

            if (!from.equals(to)) {
                date += " - " + DateFormatter.format(getActivity(), to);
            }

            ListItem event_item = new ListItem(con.getField("id"), con.getField("name"), date, Database.findFirst("venues", "id", con.getField("venueid")).getField("name", " "), con.getField("thumblogo", ""));

            items.add(event_item);
        }

        // The adapter gets the mixed list with the agenda icon as its default icon. It is switched
        // to the two-column cell layout before being attached.
        ItemAdapter adapter = new EventAdapter(getActivity(), items, R.drawable.icon_agenda);

        adapter.setLayoutResource(R.layout.cell_tcobject_initial);
        adapter.setColumnCount(2);

        setListAdapter(adapter);
    }

    /**
     * The layout is inflated only on the first call and kept in rootView. Later calls detach that
     * same view from its old parent so it can be returned again, and they mark viewReused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // The update views are looked up and styled on every call, reused or not, so the fields
        // point at the current root view's children.
        updateText  = (TextView)  rootView.findViewById(R.id.text_view_update_text);
        ViewGroupUtils.applyTextStyle(updateText);
        updateText.setTextColor(Translations.getColor("textcolor"));
        updateText.setText(Translations.getLabel("update_app_label_update_available_android"));
        updateButton  = (Button)  rootView.findViewById(R.id.button_update_text);
        updateButton.setText(Translations.getLabel("update_app_action_update"));
        updateButton.setTextColor(Translations.getColor("textcolorButtons"));
        updateButton.setBackgroundColor(Translations.getColor("buttonBackgroundColor"));

        updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);

        // Opens the store page through the market scheme first. It falls back to the web store
        // address when no activity handles that scheme.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                final String appPackageName = context.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The update box is shown only while a newer version of the app is available, and this is
        // checked again on every resume.
        if (NetworkUtils.isUpdateAvailable(getActivity())) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }
    }

    /**
     * The cast requires the host activity to be a TCActivity, or it throws ClassCastException. The
     * value 10 is passed through to ViewGroupUtils as is.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroupUtils.setupActivity((TCActivity) getActivity(), 10);
    }

    /**
     * Builds each row through ItemAdapter and paints only ListItem rows white. Section header rows
     * keep the background ItemAdapter gives them.
     */
    private class EventAdapter extends ItemAdapter {

        public EventAdapter(Context c, List<Object> l, int defaultIcon) {
            super(c, l, defaultIcon);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            Object o = getItem(position);
            if (o instanceof ListItem) {
                v.setBackgroundColor(Color.WHITE);
            }

            return v;
        }
    }
}
