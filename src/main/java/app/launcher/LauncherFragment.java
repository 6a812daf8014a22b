/*
 * Lists the launcher entries for a type and type id, each as a row with an icon, a title and an
 * optional badge, and opens the tapped entry through LauncherHelper. onActivityCreated reads
 * "type" and "typeid" from the arguments. onStart then calls loadLaunchers, which queries and
 * filters the list once and caches the adapter. onCreateView inflates or reuses the root view and
 * sets up the update prompt. onActivityResult reacts to result codes by finishing the activity,
 * opening login or returning home, and onResume records an analytics hit and refreshes
 * BaseLauncher.
 */
package app.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseLauncherListFragment;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.FieldRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImageLoader.ImageCallback;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewGroupUtils;
import com.melvovio.app.utils.ViewUtils;

import localization.Translations;
import database.Database;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;

public class LauncherFragment extends BaseLauncherListFragment {
    /**
     * Created once by loadLaunchers. While it is non-null, later onStart calls don't query the
     * database again.
     */
    private LauncherAdapter adapter;

    /**
     * Set from the arguments in onActivityCreated, which runs before onStart and so before
     * loadLaunchers uses them. typeId is also sent back as "eventid" on result code 415.
     */
    private String type, typeId;

    /**
     * Update prompt views, looked up again on each onCreateView call.
     */
    private TextView      updateText;
    private Button        updateButton;
    private LinearLayout  updateBox;

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // Every row is a FieldRecord, so the item is cast directly and its id is handed to
        // LauncherHelper.
        FieldRecord c = (FieldRecord) parent.getItemAtPosition(position);

        LauncherHelper.openLauncher(getActivity(), c.getField("id"));
    }

    /**
     * Binds each FieldRecord to a cell_listlauncher row and inflates only when no recycled view is
     * supplied.
     */
    private class LauncherAdapter extends ArrayAdapter<FieldRecord> {

        private LayoutInflater inflater;

        public LauncherAdapter(Context context, List<FieldRecord> objects) {
            // Resource id 0 is passed because getView inflates its own layout instead of using
            // ArrayAdapter's default view creation.
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FieldRecord c = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_listlauncher, parent, false);
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
            TextView tv = (TextView) convertView.findViewById(R.id.text);
            TextView badge = (TextView) convertView.findViewById(R.id.numberLT);

            ImageLoader.load(iv, c.getField("icon"));
            tv.setText(c.getField("title"));
            iv.setContentDescription(c.getField("title"));

            // The badge is hidden first because a recycled row may still show a previous row's
            // count. Only the branches below make it visible again.
            badge.setVisibility(View.GONE);
            // For module type "65", the count is unread push rows plus the current user's
            // undeleted unread messages when UserSession has a user id. For example, 2 pushes and
            // 3 messages show "5".
            if (c.getField("moduletypeid").equals("65")) {
                int badgeCount = 0;
                badgeCount += Database.countValue("push", "read", "0");

                if (UserSession.getUserId(getContext()) != null) {
                    badgeCount += Database.countValue("messages", "deleted == '0' AND userid == '" + UserSession.getUserId(getContext()) + "' AND read", "0");
                }

                if (badgeCount > 0) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(String.valueOf(badgeCount));
                    badge.setContentDescription(badgeCount + " " + Translations.getLabel("general_label_notification"));
                }
            }
            // Type "91" adds unsynced leads to unread pushes, but the badge appears only when a
            // user id exists. Without one, even a nonzero push count stays hidden.
            if (c.getField("moduletypeid").equals("91")) {
                int badgeCount = 0;
                badgeCount += Database.countValue("push", "read", "0");

                if (UserSession.getUserId(getContext()) != null) {
                    badgeCount += Database.countValue("leads", "synced", "0");

                    if (badgeCount > 0) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(String.valueOf(badgeCount));
                        badge.setContentDescription(badgeCount + " " + Translations.getLabel("general_label_notification"));
                    }
                }
            } else if (c.getField("moduletypeid").equals("101")) {
                // Type "101" takes its badge text from LauncherHelper and shows it only when that
                // text is not empty.
                String badgeText = LauncherHelper.getBadgeText(getContext(), c.getField("moduletypeid"));
                if (!StringUtils.isEmpty(badgeText)) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(badgeText);
                    badge.setContentDescription(badgeText + " " + Translations.getLabel("general_label_notification"));
                }
            }

            tv.setTextColor(Translations.getColor("launcherTextColor"));
            ViewGroupUtils.applyTextStyle(tv);

            return convertView;
        }
    }

    /**
     * Runs only while no adapter exists. "order_value +0" makes SQLite sort that column
     * numerically, with larger values first and id breaking ties.
     */
    public void loadLaunchers(){
        if(adapter == null){
            List<FieldRecord> list = Database.queryTable("launchers", type, typeId, "order_value +0 DESC, id");

            // Hidden entries are collected first and removed in a second loop. Removing them while
            // iterating the same list would throw ConcurrentModificationException.
            List<FieldRecord> hiddenList = new ArrayList<>();
            for(FieldRecord c : list){
                if(!LauncherHelper.isVisible(c))
                    hiddenList.add(c);
            }
            for(FieldRecord c : hiddenList){
                list.remove(c);
            }
            adapter = new LauncherAdapter(getActivity(), list);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused view keeps its background and the type fields from the earlier pass, so this
        // setup is skipped.
        if (viewReused) return;

        if(StringUtils.isEmpty(Translations.getString("iPhone5launcherBackground")))
            getView().setBackgroundColor(Translations.getColor("launcherBackgroundColor"));
        else
            ImageLoader.load(Translations.getString("iPhone5launcherBackground"), new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // The image may arrive after the view is destroyed, so getView() is checked
                    // for null before the background is set.
                    View v = getView();
                    if (v != null)
                        v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            });

        type = getArguments().getString("type");
        typeId = getArguments().getString("typeid");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On result code 415 with no data, the host activity returns 415 with typeId as "eventid"
        // and finishes. Code 415 with data does nothing here.
        if(resultCode == 415) {
            if(data == null) {

                Intent endIntent = new Intent();
                endIntent.putExtra("eventid", typeId);
                getActivity().setResult(415, endIntent);
                getActivity().finish();
            }
        } else if(246 == resultCode) {
            // Open login
            Intent i = Login.createIntent(getActivity());
            // Login is started from the activity, not the fragment, so its result is delivered to
            // the activity's onActivityResult rather than back here.
            i.putExtra("homebutton", AppConfig.getHomeButton());
            i.putExtra("loginFromModule", true);
            i.putExtra("restart", false);

            getActivity().startActivityForResult(i, 0);
        } else if(Activity.RESULT_OK == resultCode && data != null){
            // RESULT_OK with both "login" and "passhash" extras is handled as a completed login.
            // For the app kind AppConfig reports, a splash activity is started with the returned
            // "eventId"; in every case navigation then returns home.
            if(data.hasExtra("login") && data.hasExtra("passhash")) {

                if (AppConfig.isLoopdApp()) {
                    Intent restart = new Intent(getActivity(), LoopdSplashActivity.class);
                    restart.putExtra("eventid", data.getStringExtra("eventId"));
                    startActivity(restart);
                }
                Navigator.returnToHome(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ViewUtils.needsInflate decides whether to inflate. Otherwise the kept rootView is
        // detached from its old parent and reused, and viewReused is set.
        if (ViewUtils.needsInflate(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        updateText  = (TextView)  rootView.findViewById(R.id.text_view_update_text);
        ViewGroupUtils.applyTextStyle(updateText);
        updateText.setTextColor(Translations.getColor("textcolor"));
        updateText.setText(Translations.getLabel("update_app_label_update_available_android"));
        updateButton  = (Button)  rootView.findViewById(R.id.button_update_text);
        updateButton.setText(Translations.getLabel("update_app_action_update"));
        updateButton.setTextColor(Translations.getColor("textcolorButtons"));
        updateButton.setBackgroundColor(Translations.getColor("buttonBackgroundColor"));

        updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);

        // Update availability is checked here only when the view is created, not again on resume.
        if(NetworkUtils.isUpdateAvailable(getActivity())){
            updateBox.setVisibility(View.VISIBLE);
        }else{
            updateBox.setVisibility(View.GONE);
        }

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

        // updateViews is inherited and runs after the update prompt is set up, before the view is
        // returned.
        updateViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume sends an "event" analytics hit with the current EventSession event id, then
        // refreshes the launcher state.
        Analytics.AnalyticsTracker.track("event", EventSession.getInstance().getEventId());

        BaseLauncher.refresh(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first call builds the list. Later calls return early because the adapter already
        // exists.
        loadLaunchers();
    }
}
