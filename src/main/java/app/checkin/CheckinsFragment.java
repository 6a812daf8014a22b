/*
 * Shows check-in counters for one parent (parentType, parentId) of an event, with scan and search
 * buttons and a pager of tabs whose first tab is a dashboard. onActivityCreated reads the
 * arguments and the event's check-in settings, colours the views, builds the tabs and creates the
 * online and offline receivers. onResume refreshes the counters and starts a 30-second sync poll,
 * which onPause stops through the polling flag. Every finished sync, whether polled, asked for
 * from the refresh menu item or following check-out-all, ends in taskCallback.onComplete, which
 * recounts the header and the dashboard. Unsynced rows in the checkins table decide which refresh
 * icon the menu shows.
 */
package app.checkin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import callbacks.TaskCallback;
import checkindata.CheckinCounter;
import checkindata.SyncTask;
import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.PreferenceUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;

import java.util.ArrayList;
import java.util.List;

public class CheckinsFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.BackgroundTaskCallback {
    /**
     * Starts as "fastscan" and is overwritten from the event's check-in settings in
     * onActivityCreated. It is passed on as the checkInType extra to the scan, search and list
     * screens.
     */
    private String checkInType = "fastscan";
    private String eventId, parentType, parentId;
    /**
     * Read from the disablecheckout setting. When true, the check-out-all menu item is left out
     * and the currently-in and checked-out counters are hidden.
     */
    private boolean checkOutDisabled;
    /**
     * Filled in onActivityCreated with a single tab, so index 0 is the dashboard that onComplete
     * looks for.
     */
    private List<PagerTab> tabs;
    private TextView totalText, inText, outText;
    /**
     * True from onResume until onPause. pollRunnable checks it on each run, so a post still queued
     * when the fragment pauses does nothing and the chain ends there.
     */
    private boolean polling;
    /**
     * One shared callback for every SyncTask this fragment starts and for the check-out-all
     * success. Only onComplete does any work.
     */
    private TaskCallback taskCallback = new TaskCallback() {
        @Override
        public void onStart() {
            if (progressDialog != null) {
            }
        }

        @Override
        public void onProgress(String s) {
            if (progressDialog != null && progressDialog.isShowing()) {
            }
        }

        @Override
        public void onComplete() {
            if (progressDialog != null && progressDialog.isShowing()) {
            }
            // Runs after every SyncTask, both from the 30-second poll and from the refresh menu
            // item (and after check-out-all), so the header counters and the dashboard tab reflect newly synced data.
            dispatchRefreshCounters(CheckinsFragment.this);

            // Only the first tab is checked, and only if it really is the dashboard; it recomputes
            // its own counters.
            if (tabs.size() > 0) {
                Fragment fragment = tabs.get(0).fragment;
                if (fragment instanceof CheckinDashboardFragment) {
                    CheckinDashboardFragment checkinDashboardFragment = (CheckinDashboardFragment) fragment;
                    checkinDashboardFragment.updateCounters();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and kept across view recreation. On reuse it is first
        // detached from its old parent, because a view cannot be added to a second parent, and
        // viewReused records the reuse for the base class.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(
                R.layout.fragment_checkin_detail,
                container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return this.rootView;
    }

    Handler syncHandler = new Handler();
    /**
     * Loop started by the online receiver. It keeps re-checking unsynced check-ins until none
     * remain, then rebuilds the menu so the refresh icon switches back.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, with 3 unsynced rows it checks again 500 ms later, and keeps doing so
            // until the count reaches 0.
            if (database.Database.count("checkins", "synced", "0") > 0) {
                syncHandler.postDelayed(syncRunnable, 500);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        }
        ;
    };

    Handler pollHandler = new Handler();
    /**
     * Each run starts a sync and schedules the next one while polling is true.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (polling) {
                // Plain execute() puts poll syncs on AsyncTask's default serial executor.
                new SyncTask(getContext(), taskCallback).execute();

                // 1000*30 = 30 000 ms between syncs.
                pollHandler.postDelayed(pollRunnable, 1000*30);
            }
        };
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both branches add item id 44 with the same title and differ only in the icon: the
        // unsynced icon when any check-in has synced = "0".
        if (database.Database.count("checkins", "synced", "0") > 0) {
            MenuItem item = menu.add(0, 44, 0, localization.Translations.translate("general_action_refresh_data"));
            item.setIcon(R.drawable.navbar_sync_unsynceditems);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(0, 44, 0, localization.Translations.translate("general_action_refresh_data"));
            item.setIcon(R.drawable.navbar_sync);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Item 43, check-out-all, sits in the overflow and exists only while check-out is allowed
        // for the event.
        if (!checkOutDisabled) {
            MenuItem item = menu.add(0, 43, 0, localization.Translations.translate("checkin_action_check_out_all_attendees"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 43 asks for confirmation first; the dialog's action listener starts the check-out,
        // and the other listener argument is null.
        if (item.getItemId() == 43) {
            ActionDialog.ActionDialogListener l = new ActionDialog.ActionDialogListener() {

                @Override
                public void onActionClick(View v, ActionDialog sender) {
                    sender.dismiss();

                    // Check-out runs as a background task, so the resumes below may still read
                    // counts from before it finishes; its success refreshes them again.
                    startCheckOutAll();

                    // Resuming each added tab and this fragment reloads the counts, rebuilds the
                    // menu and restarts the poll. onResume removes any queued poll before posting,
                    // so this leaves no second poll chain.
                    for (PagerTab tab : tabs) {
                        if (tab.fragment.isAdded()) {
                            tab.fragment.onResume();
                        }
                    }

                    onResume();
                }
            };
            AlertDialogs.showConfirmDialog(
                getActivity(),
                false,
                "",
                localization.Translations.translate("checkin_alert_message_are_you_sure_check_out_all_attendees"),
                localization.Translations.translate("general_alert_button_yes"),
                localization.Translations.translate("general_alert_button_no"),
                l,
                null
            );
        } else if (item.getItemId() == 44) {
            // The refresh item runs its sync on the thread-pool executor, so it does not queue
            // behind syncs on the serial executor.
            new SyncTask(getContext(), taskCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared extras for the scan and search screens: the event and parent ids plus the check-in
     * type.
     */
    private Intent buildExtrasIntent() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("parenttype", parentType);
        intent.putExtra("parentid", parentId);
        intent.putExtra("checkInType", checkInType);
        return intent;
    }

    /**
     * The token must match the case in runBackgroundTask. This fragment is passed as both the host
     * and the callback, so success arrives in onTaskSuccess.
     */
    private void startCheckOutAll() {
        BackgroundTaskUtil.executeTask(
            this,
            this,
            "TASK_CHECKOUT_ALL",
            null,
            localization.Translations.translate("photosharer_alert_message_uploading")
        );
    }

    /**
     * Hands the tabs to a ViewPager; page count, titles and fragments all come straight from the
     * list.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        private List<PagerTab> tabs;

        public TabPagerAdapter(List<PagerTab> tabs, FragmentManager fm) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int index) {
            // Each tab fragment gets this fragment's own argument bundle, with eventid, parenttype
            // and parentid, before it is returned.
            tabs.get(index).fragment.setArguments(getArguments());
            return tabs.get(index).fragment;
        }

    }

    /**
     * Pairs a tab's fragment with the title the adapter shows for it.
     */
    private class PagerTab {
        public Fragment fragment;
        public String title;

        public PagerTab(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is cleared; the queued poll stays in the handler and ends itself on its
        // next run.
        polling = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 185 is the request code used when the scan button asks for camera permission. The
        // scanner opens only if the camera is now granted; if it is refused, nothing happens.
        if (requestCode == 185) {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("parenttype", parentType);
            intent.putExtra("parentid", parentId);

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Navigator.navigateForResult(getActivity(), intent, Navigator.REQUEST_SCAN, localization.Translations.translate("checkin_action_scan"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity a = getActivity();
        if (a != null) {
            // Rebuilding the menu makes the refresh icon reflect the current unsynced count.
            a.invalidateOptionsMenu();
        }

        refreshCounters();

        polling = true;
        // Removing before posting keeps a single poll chain, even when onResume is called by hand
        // after check-out-all.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);
    }

    /**
     * A new CheckinCounter is built on each call, so the numbers are recomputed, not cached. The
     * text views are null until onActivityCreated looks them up, and the checks let an earlier
     * call skip the display.
     */
    private void refreshCounters() {
        CheckinCounter cc = new CheckinCounter(getActivity(), parentType, parentId);

        int total = cc.getTotal();
        int out = cc.getOut();
        int in = cc.getIn();

        if (totalText != null)
            totalText.setText(total + "");
        if (inText != null)
            inText.setText(in + "");
        if (outText != null)
            outText.setText(out + "");

    }

    /**
     * Static helpers that take the fragment explicitly and call its private methods. The anonymous
     * TaskCallback uses dispatchRefreshCounters.
     */
    static void dispatchCheckOutAll(CheckinsFragment self) {
        self.startCheckOutAll();
    }

    static void dispatchRefreshCounters(CheckinsFragment self) {
        self.refreshCounters();
    }

    @Override
    public void onClick(View v) {
        // The three counter areas share one handler, while scan and search open other screens for
        // a result.
        switch (v.getId()) {
            case R.id.checkins_total_ll:
            case R.id.checkins_in_ll:
            case R.id.checkins_out_ll:
                onCounterClicked(v.getId());

                break;
            case R.id.scan:
                // Without the camera permission it is only requested here; the scanner is opened
                // from onRequestPermissionsResult once the permission is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 185);
                } else {
                    Navigator.navigateForResult(getActivity(), buildExtrasIntent(), Navigator.REQUEST_SCAN, localization.Translations.translate("checkin_action_scan"));
                }

                break;
            case R.id.search:
                Intent intent = buildExtrasIntent();
                // This extra asks the search screen to open with its search active.
                intent.putExtra("intent_extra_open_search", true);
                Navigator.navigateForResult(getActivity(), intent, Navigator.REQUEST_SEARCH, localization.Translations.translate("checkin_action_search"));

                break;
        }
    }

    private long lastClickTime = 0;

    private void onCounterClicked(int id) {
        // Taps less than 1000 ms after the last accepted one are ignored. For example, accepted at
        // 5000 ms, a tap at 5600 is dropped, and one at 6100 is accepted because lastClickTime
        // stays at 5000.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            // DO NOT DO ANYTHING
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        Intent intent = null;
        String name = "";

        switch (id) {
            case R.id.checkins_total_ll:
                name = localization.Translations.translate("checkin_label_checked_in");
                // The list mode passed to CheckinListFragment is 0 for all checked in, 1 for
                // currently in and 2 for checked out.
                intent = CheckinListFragment.createIntent(0, parentType, parentId);
                break;
            case R.id.checkins_in_ll:
                name = localization.Translations.translate("checkin_label_currently_in");
                intent = CheckinListFragment.createIntent(1, parentType, parentId);
                break;
            case R.id.checkins_out_ll:
                name = localization.Translations.translate("checkin_label_checked_out");
                intent = CheckinListFragment.createIntent(2, parentType, parentId);
                break;
        }

        // intent stays null for any id other than the three counters, and nothing is opened.
        if (intent == null) return;

        intent.putExtra("checkInType", checkInType);

        Navigator.openFragment(getActivity(), intent, CheckinListFragment.class, name);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ContentUtils.attachContent(this, ContentUtils.getContent("93", "list", null));

        TranslatedTexts.setTranslatedText(getView(),R.id.checkins_in_lbl,"checkin_label_currently_in");
        TranslatedTexts.setTranslatedText(getView(),R.id.checkins_total_lbl,"checkin_label_checked_in");
        TranslatedTexts.setTranslatedText(getView(),R.id.checkins_out_lbl,"checkin_label_checked_out");

        // Arguments must be present and carry these three keys; they also feed every tab through
        // the adapter.
        eventId = getArguments().getString("eventid");
        parentType = getArguments().getString("parenttype");
        parentId = getArguments().getString("parentid");

        DataRecord record = database.Database.getRecord("checkinsettings", "eventid", eventId);
        // Any value other than "0" disables check-out. A missing value defaults to "0", so
        // check-out stays enabled.
        checkOutDisabled = !record.getString("disablecheckout", "0").equals("0");
        this.checkInType = record.getString("checkintype", "fastscan");
        totalText = (TextView) getView().findViewById(R.id.checkins_total);
        inText = (TextView) getView().findViewById(R.id.checkins_in);
        outText = (TextView) getView().findViewById(R.id.checkins_out);

        getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(localization.Translations.getColor("actionbarBackgroundColor"));
        getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(localization.Translations.getColor("actionbarContentColor"));
        getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(localization.Translations.getColor("actionbarContentColor"));

        ((TextView) getView().findViewById(R.id.checkins_in_lbl)).setTextColor(localization.Translations.getColor("actionbarContentColor"));
        ((TextView) getView().findViewById(R.id.checkins_total_lbl)).setTextColor(localization.Translations.getColor("actionbarContentColor"));
        ((TextView) getView().findViewById(R.id.checkins_out_lbl)).setTextColor(localization.Translations.getColor("actionbarContentColor"));

        totalText.setTextColor(localization.Translations.getColor("actionbarContentColor"));
        inText.setTextColor(localization.Translations.getColor("actionbarContentColor"));
        outText.setTextColor(localization.Translations.getColor("actionbarContentColor"));


        // These listeners are looked up through the activity's view tree, while the scan and
        // search buttons are found in this fragment's view.
        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(this);

        //set background draw
        ShapeDrawable circle = null;
        ImageView iv = (ImageView) getView().findViewById(R.id.scan);
        circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(localization.Translations.getColor("navbarColor"));
        // -1 is opaque white as an ARGB int. Only then is the icon replaced by a copy tinted with
        // navigationColor.
        if (localization.Translations.getColor("navbarColor")==-1) {
            Drawable barcodeIcon = ViewUtils.tintDrawable(getActivity(), R.drawable.icon_barcode, localization.Translations.getColor("navigationColor"));
            iv.setImageDrawable(barcodeIcon);
        }
        iv.setBackgroundDrawable(circle);
        iv.setContentDescription(localization.Translations.translate("general_action_scan"));
        iv.setOnClickListener(this);

        final ImageView searchIv = (ImageView) getView().findViewById(R.id.search);
        circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(localization.Translations.getColor("navbarColor"));
        if (localization.Translations.getColor("navbarColor")==-1) {
            Drawable searchIcon = ViewUtils.tintDrawable(getActivity(), R.drawable.icon_search, localization.Translations.getColor("navigationColor"));
            searchIv.setImageDrawable(searchIcon);
        }

        searchIv.setBackgroundDrawable(circle);
        searchIv.setContentDescription(localization.Translations.translate("general_label_search"));
        searchIv.setOnClickListener(this);

        tabs = new ArrayList<PagerTab>();

        // The dashboard is the only tab and shares the checked-in label as its title.
        tabs.add(new PagerTab(CheckinDashboardFragment.newInstance(parentType, parentId), localization.Translations.translate("checkin_label_checked_in")));

        // if disable checkout on the checkin settings
        View inWrapper = getView().findViewById(R.id.checkins_out_ll);
        View inBorder = getView().findViewById(R.id.checkins_counter_border_2);
        View outWrapper = getView().findViewById(R.id.checkins_in_ll);
        View outBorder = getView().findViewById(R.id.checkins_counter_border_1);
        // Only the total counter stays when check-out is disabled; both the other counters and
        // both borders are hidden together.
        if (checkOutDisabled) {
            inWrapper.setVisibility(View.GONE);
            inBorder.setVisibility(View.GONE);
            outWrapper.setVisibility(View.GONE);
            outBorder.setVisibility(View.GONE);
        } else {
            inWrapper.setVisibility(View.VISIBLE);
            inBorder.setVisibility(View.VISIBLE);
            outWrapper.setVisibility(View.VISIBLE);
            outBorder.setVisibility(View.VISIBLE);
        }

        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        TabPagerAdapter adapter = new TabPagerAdapter(tabs, getChildFragmentManager());
        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);

        pager.setAdapter(adapter);

        // On loss of connection a red message is shown. Search is disabled and greyed out only
        // when offline mode is not enabled for this event.
        offlineReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showMessage(getActivity(), localization.Translations.translate("checkin_label_no_internet"), Color.parseColor("#F44336"));

                if (!PreferenceUtils.OfflineSettings.isOfflineEnabled(context, eventId)) {
                    searchIv.setClickable(false);
                    ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                    circle.getPaint().setColor(Color.parseColor("#eaeaea"));
                    if (localization.Translations.getColor("navbarColor")==-1) {
                        Drawable searchIcon = ViewUtils.tintDrawable(getActivity(), R.drawable.icon_search, localization.Translations.getColor("navigationColor"));
                        searchIv.setImageDrawable(searchIcon);
                    }
                    searchIv.setBackgroundDrawable(circle);
                }
            }
        };

        // On reconnection the message is hidden, search is restored with its normal colours, and
        // the unsynced-check loop is restarted so the refresh icon updates once syncing ends.
        onlineReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideMessage(getActivity());
                searchIv.setClickable(true);
                ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                circle.getPaint().setColor(localization.Translations.getColor("navbarColor"));
                if (localization.Translations.getColor("navbarColor")==-1) {
                    Drawable searchIcon = ViewUtils.tintDrawable(getActivity(), R.drawable.icon_search, localization.Translations.getColor("navigationColor"));
                    searchIv.setImageDrawable(searchIcon);
                }
                searchIv.setBackgroundDrawable(circle);

                // Removing first keeps a single loop running if the receiver fires more than once.
                syncHandler.removeCallbacks(syncRunnable);
                syncHandler.post(syncRunnable);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the unsynced-check loop; the poll loop is stopped by the polling flag in onPause
        // instead.
        syncHandler.removeCallbacks(syncRunnable);
    }

    @Override
    public Object runBackgroundTask(String token, Object input) {
        Object result = null;

        switch (token) {
            case "TASK_CHECKOUT_ALL":
                CheckinCounter cc = new CheckinCounter(getContext().getApplicationContext(), parentType, parentId);
                cc.checkOutAll();
                break;
        }

        return result;
    }

    @Override
    public void onTaskSuccess(String token, Object result) {
        // Reuses the sync completion path, so the header and dashboard counters are recounted
        // after checking out all attendees.
        taskCallback.onComplete();

    }

    @Override
    public void onTaskFailed(String error) {

    }

    @Override
    public void onTaskProgress(String token, Object input) {

    }
}
