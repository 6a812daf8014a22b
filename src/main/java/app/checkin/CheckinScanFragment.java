/*
 * Runs the scanning screen for checking people in or out of the parent given by the "parenttype"
 * and "parentid" arguments. onActivityCreated reads the event's check-in settings and builds a
 * pager. The pager has a check-in entry page and, unless checkout is disabled, a check-out page.
 * It also wires the counter blocks to open CheckinListFragment. Camera results and manually typed
 * codes go to the entry fragment of the current page. While resumed, the counters are redrawn from
 * CheckinCounter on resume and on each checkin_count_updated broadcast, and refreshTask runs
 * CheckinCountTask every 30 seconds. onPause stops the camera, unregisters the receiver and clears
 * refreshing, which ends that loop.
 */
package app.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.Result;
import checkindata.CheckinCounter;
import checkin.CheckinCountTask;
import database.Database;
import localization.Translations;

public class CheckinScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler, ViewPager.OnPageChangeListener {

    private ZXingScannerView scanner;
    /**
     * Stays true until the first onPageScrolled callback, which is let through without a
     * confirmation dialog.
     */
    private boolean firstPage = true;
    /**
     * checkOutFragment stays null when checkout is disabled; in that case the pager only has page
     * 0.
     */
    private CheckinEntryFragment checkInFragment, checkOutFragment;
    /**
     * Set just before the pager is moved back after the confirmation dialog, so the scroll this
     * causes does not ask again.
     */
    private boolean skipPageChange;
    private ViewPager pager;
    /**
     * Set true in onResume and false in onPause; refreshTask reschedules itself only while it is
     * true.
     */
    private boolean refreshing;
    private boolean checkoutDisabled;
    private TextView totalCountView;
    private TextView inCountView;
    private TextView outCountView;

    /**
     * Counts are computed fresh for this parent on every call. The "" + int concatenation turns
     * each number into the text shown.
     */
    private void loadCounts() {
        CheckinCounter counts = new CheckinCounter(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        int total = counts.getTotal();
        int currentlyOut = counts.getOut();
        int currentlyIn = counts.getIn();

        totalCountView.setText("" + total);
        inCountView.setText("" + currentlyIn);
        outCountView.setText("" + currentlyOut);
    }

    /**
     * The code typed in the dialog goes to the entry fragment of the page showing: page 0 is
     * check-in and page 1 is check-out.
     */
    private void showEnterCodeDialog() {
        ActionDialog.ActionDialogListener callback = new ActionDialog.ActionDialogListener() {
            @Override
            public void onActionClick(View v, ActionDialog actionDialog) {
                actionDialog.dismiss();
                switch (pager.getCurrentItem()) {
                    case 0:
                        checkInFragment.searchByCode(actionDialog.getValue());
                        break;
                    case 1:
                        checkOutFragment.searchByCode(actionDialog.getValue());
                        break;
                }
            }
        };

        AlertDialogs.showInput(getContext(), false, Translations.get("leadtracking_alert_title_enter_code"), "", "", InputType.TYPE_CLASS_TEXT, Translations.get("leadtracking_alert_placeholder_enter_code"),
                Translations.get("general_alert_button_ok"), Translations.get("general_alert_button_cancel"), callback, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DataRecord settings = Database.getFirst("checkinsettings", "eventid", EventSession.getInstance().getEventId());
        // Any value other than "0" disables checkout. A missing setting defaults to "0", which
        // leaves checkout enabled.
        checkoutDisabled = !settings.get("disablecheckout", "0").equals("0");

        TranslatedTexts.setTranslatedText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        TranslatedTexts.setTranslatedText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        TranslatedTexts.setTranslatedText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");


        totalCountView = (TextView) getView().findViewById(R.id.checkins_total);
        inCountView = (TextView) getView().findViewById(R.id.checkins_in);
        outCountView = (TextView) getView().findViewById(R.id.checkins_out);

        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Translations.get("checkin_label_checked_in");
                // Each counter block passes its own list mode: 0 for this checked-in total, 2 for
                // checked out and 1 for currently in below.
                Intent i = CheckinListFragment.createIntent(0, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                Navigator.openFragment(getActivity(), i, CheckinListFragment.class, title);
            }
        });

        View checkOutBlock = getView().findViewById(R.id.checkins_out_ll);
        View checkOutSeparator = getView().findViewById(R.id.checkout_separator);
        View checkInBlock = getView().findViewById(R.id.checkins_in_ll);
        View checkInSeparator = getView().findViewById(R.id.currently_in_separator);

        // Without checkout, both the checked-out and the currently-in blocks are hidden, so only
        // the total counter is left.
        if (checkoutDisabled) {
            checkOutBlock.setVisibility(View.GONE);
            checkOutSeparator.setVisibility(View.GONE);
            checkInBlock.setVisibility(View.GONE);
            checkInSeparator.setVisibility(View.GONE);
        } else {

            checkOutBlock.setVisibility(View.VISIBLE);
            checkOutSeparator.setVisibility(View.VISIBLE);
            checkOutBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = Translations.get("checkin_label_checked_out");
                    Intent i = CheckinListFragment.createIntent(2, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    Navigator.openFragment(getActivity(), i, CheckinListFragment.class, title);
                }
            });

            checkInBlock.setVisibility(View.VISIBLE);
            checkInSeparator.setVisibility(View.VISIBLE);
            checkInBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = Translations.get("checkin_label_currently_in");
                    Intent i = CheckinListFragment.createIntent(1, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    Navigator.openFragment(getActivity(), i, CheckinListFragment.class, title);
                }
            });


        }

        checkInFragment = CheckinEntryFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), true);
        // Both pages use the event's "checkintype", defaulting to "fastscan".
        checkInFragment.setCheckinType(settings.get("checkintype", "fastscan"));
        if (!checkoutDisabled) {
            checkOutFragment = CheckinEntryFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), false);
            checkOutFragment.setCheckinType(settings.get("checkintype", "fastscan"));
        }

        // Page order matters: check-in is index 0 and check-out index 1, which is the mapping the
        // switches in handleResult and showEnterCodeDialog rely on.
        List<PageEntry> items = new ArrayList<>();
        items.add(new PageEntry(checkInFragment, Translations.get("checkin_label_check_in")));
        if (!checkoutDisabled) {
            items.add(new PageEntry(checkOutFragment, Translations.get("checkin_label_check_out")));
        }


        EntryPagerAdapter adapter = new EntryPagerAdapter(items, getChildFragmentManager());


        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        View tabLayout = getView().findViewById(R.id.tabscontainer);
        // With only the check-in page, the tab strip is hidden.
        if (checkoutDisabled) {
            tabLayout.setVisibility(View.GONE);
        }

        tabs.attachContainer(getActivity(), tabLayout);

        // Page-change callbacks are taken from the tab strip, so onPageScrolled below is driven
        // through it.
        tabs.setOnPageChangeListener(this);

        scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
        scanner.setAutoFocus(true);
        scanner.setResultHandler(this);

        // Shows a red "no internet" message, and also an alert when the device reports no
        // connection at that moment.
        noConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showMessage(getActivity(), Translations.get("checkin_label_no_internet"), Color.parseColor("#F44336"));
                if (!NetworkUtils.isConnected(context))
                    AlertDialogs.show(getActivity(), false, "", Translations.get("general_alert_message_please_check_your_connection"));
            }
        };

        // Redraws the activity's views when triggered.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.refreshViews(getActivity());
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the camera when the view goes away, in case onPause did not already stop it.
        if (scanner != null) scanner.stopCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null) scanner.stopCamera();

        Context context = getContext();
        if (context != null) {
            // This is paired with the registration in onResume; the receiver must be registered exactly
            // once per resume or unregistering throws.
            context.unregisterReceiver(checkinReceiver);
        }

        // Any refreshTask run already posted will now stop without rescheduling.
        refreshing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stopping first means the camera is restarted even if it was still running.
        scanner.stopCamera();
        scanner.startCamera();

        loadCounts();

        Context context = getContext();
        if (context != null) {
            // From Android 13, the receiver is registered as not exported, so only broadcasts from
            // this app's own package reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(checkinReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(checkinReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"));
            }
        }

        refreshing = true;
        // Removing any pending run first keeps repeated resumes from starting a second 30-second
        // loop.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }


    @Override
    public void handleResult(Result rawResult) {
        // The scan goes to whichever entry page is showing, in the same way typed codes are
        // routed.
        switch (pager.getCurrentItem()) {
            case 0:
                checkInFragment.handleResult(rawResult);
                break;
            case 1:
                checkOutFragment.handleResult(rawResult);
                break;
        }

        // Restart the camera a moment after a scan so the next code can be read
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be paused or detached by the time this runs, so that is
                // checked first.
                if (isResumed() && scanner != null) {
                    scanner.stopCamera();
                    scanner.startCamera();
                }
            }
        }, 2000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.addActionButton(this, R.id.scan_flash, R.drawable.flash_on, Translations.get("scan_label_flash"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton btn = (ImageButton) view;
                ZXingScannerView scanView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);

                // The icon shows the opposite of the current flash state. With the flash off it
                // shows flash_on, and switching it on changes the icon to flash_off.
                boolean hasFlash = scanView.getFlash();
                if (hasFlash) {
                    scanView.setFlash(false);
                    btn.setImageResource(R.drawable.flash_on);
                } else {
                    scanView.setFlash(true);
                    btn.setImageResource(R.drawable.flash_off);
                }
            }
        });

        // The switch-camera button is added only when the device has more than one camera and the
        // event's "cameratype" is "both", which is also the default. Otherwise the button is
        // hidden.
        int cams = Camera.getNumberOfCameras();
        DataRecord checkinsettings = Database.getFirst("checkinsettings", "eventid", EventSession.getInstance().getEventId());
        if (cams > 1 && checkinsettings.get("cameratype", "both").equals("both")) {
            ViewUtils.addActionButton(this, R.id.scan_change_camera, R.drawable.selfie, Translations.get("scan_change_camera"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageButton btn = (ImageButton) view;
                    ZXingScannerView scanView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                    scanView.switchCamera();
                }
            });
        } else {
            view.findViewById(R.id.scan_change_camera).setVisibility(View.GONE);
        }

        ViewUtils.addActionButton(this, R.id.scan_manual_input, R.drawable.manual_input, Translations.get("scan_label_keyboard"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEnterCodeDialog();
            }
        });
    }

    /**
     * The first callback and the one that follows a programmatic switch-back pass silently; any
     * other scroll shows a confirmation dialog.
     */
    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

        // Ignore the scroll caused by switching back after the confirmation
        if (skipPageChange) {
            skipPageChange = false;
            return;
        }

        // The first callback is skipped without asking
        if (firstPage) {
            firstPage = false;
        } else {
            ActionDialog.ActionDialogListener callback = new ActionDialog.ActionDialogListener() {
                @Override
                public void onActionClick(View v, ActionDialog dialog) {
                    dialog.dismiss();
                    skipPageChange = true;
                    // Flips to the other page: position 1 goes to 0, and position 0 goes to 1.
                    pager.setCurrentItem(position == 1 ? 0 : 1);
                }
            };

            AlertDialogs.show(getActivity(), false, "", Translations.get("checkin_alert_message_are_you_sure"), Translations.get("general_alert_button_yes"),
                    Translations.get("general_alert_button_no"), null, callback);
        }
    }

    /**
     * Page selection needs no handling; the confirmation lives in onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Triggered by the app's own broadcast, for example after CheckinCountTask finishes, to
     * redraw the counters.
     */
    private BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCounts();
        }
    };


    /**
     * Pairs an entry fragment with the tab title shown for it.
     */
    private class PageEntry {

        public PageEntry(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }

        public Fragment fragment;
        public String title;
    }


    /**
     * Serves the page entries in list order, so the page count is one when checkout is disabled
     * and two otherwise.
     */
    public class EntryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private List<PageEntry> entries;

        public EntryPagerAdapter(List<PageEntry> aFragments, FragmentManager fm) {
            super(fm);
            entries = aFragments;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return entries.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            return entries.get(position).fragment;
        }
    }

    /**
     * Shared by onResume and refreshTask, so removeCallbacks in onResume can cancel a run that is
     * still pending.
     */
    Handler handler = new Handler();
    // Refreshes the check-in counts every 30 seconds while the fragment is resumed
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Once onPause clears refreshing, the next run does nothing and posts nothing, which
            // ends the loop.
            if (refreshing) {
                CheckinCountTask task = new CheckinCountTask(getContext());
                task.execute();

                handler.postDelayed(refreshTask, 30000);
            }
        }
    };

}
