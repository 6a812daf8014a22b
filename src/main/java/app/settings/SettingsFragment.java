/*
 * Builds and runs a settings screen with these rows: app version, current language, metric unit,
 * privacy link, discoverability and push switches, and a login or logout action, plus an optional
 * digital-pass button with a popup. onCreateView inflates one root view or reuses it.
 * onActivityCreated fills in the texts and works out the event id. It then calls
 * refreshSettingsViews, which also reads digitalPassUrl from the event record, and only after that
 * decides whether to show the pass button. Row taps go through onClick to choice dialogs, and each
 * selection is matched back to its value by its visible label. Push toggles run a background task
 * through the TaskCallback methods, and onPostExecute flips the switch back when the result is
 * false.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ChoiceItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DigitalPassUtils;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.IntentKeys;
import com.melvovio.app.utils.MetricUnit;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PageTracker;
import com.melvovio.app.utils.PushUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.LoopdTextView;

import repository.Repository;

import networking.Discoverability;
import networking.Networking;

import logout.LogoutHelper;
import inbox.Inbox;
import database.Database;
import localization.Translations;
import localization.DigitalPassStrings;
import session.UserSession;
import callbacks.DigitalPassCallback;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback, Repository {

    /**
     * Filled by showLanguageDialog each time it opens and read by applyLanguage. A selection can
     * only be applied after the dialog was built from this list, so it is loaded by then.
     */
    private List<DataRecord> languages;
    /**
     * Taken from the "eventid" argument, falling back to the current EventSession event. It can
     * still be null, and then the language queries use the app-level table instead of the
     * event-level one.
     */
    private String eventId;
    private FloatingActionButton digitalPassFab;
    private View backgroundDimmer;
    /**
     * True while the pass popup is hidden. The FAB click handler flips it, and the popup's dismiss
     * listener sets it back to true.
     */
    private boolean digitalPassClosed = true;
    /**
     * Created again on every open in showDigitalPassPopup, so it is null until the popup has been
     * shown once.
     */
    PopupWindow digitalPassPopup;
    /**
     * Set from the event record's "androiddigitalpass" value in refreshSettingsViews. When it is
     * empty, the pass button stays hidden.
     */
    private String digitalPassUrl;

    private final Networking.NetworkingListener networkingListener = new Networking.NetworkingListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onFinished() {
            // This only dismisses a dialog that is both present and showing. It is safe to call
            // after onDestroyView has cleared the reference.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Kept as a field so the same instance can be detached and reattached around programmatic
     * setChecked calls in onPushToggled and onPostExecute. This keeps those reverts from being
     * handled as new user toggles.
     */
    private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            onPushToggled(compoundButton, b);
        }
    };

    /**
     * Passes the new state on with this fragment as the callback. Unlike the push switch, nothing
     * here reverts the switch when the change fails.
     */
    private CompoundButton.OnCheckedChangeListener discoverableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            Discoverability.setDiscoverable(getActivity(), SettingsFragment.this, b);
        }
    };

    /**
     * Turns a language code into a translation key. Hyphens are replaced first so the Chinese
     * variants match: "zh-Hant" becomes "zh_Hant", then "zh_TW", giving "lang_zh_TW"; "en-US"
     * gives "lang_en_US". applyLanguage also uses the label to map a selection back to a code.
     */
    private String getLanguageLabel(String languageCode) {
        languageCode = languageCode
                .replace("-", "_")
                .replace("zh_Hans", "zh")
                .replace("zh_Hant", "zh_TW")
                .replace("zh_CN","zh");
        return Translations.get("lang_" + languageCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the reuse check, so the page is tracked on every activity creation even when
        // setup is skipped.
        PageTracker.track(this, PageTracker.pageEvent("90", "detail", null));
        // viewReused is set by onCreateView when the earlier root view was kept, so its texts,
        // listeners and rows are already in place.
        if (viewReused) {
            return;
        }
        TranslatedTexts.setTranslatedText(rootView, R.id.langtitle, "settings_action_language");
        // The same login check decides in handleLogoutClick whether the row logs out or opens the
        // login screen.
        if (UserSession.isLoggedIn()) {
            TranslatedTexts.setTranslatedText(rootView, R.id.logouttxt, "settings_action_logout");
        } else {
            TranslatedTexts.setTranslatedText(rootView, R.id.logouttxt, "settings_action_login");
        }
        TranslatedTexts.setTranslatedText(rootView, R.id.metrictitle, "settings_action_metric");
        ((TextView) rootView.findViewById(R.id.langtitle)).setTextColor(Translations.getColor("textcolor"));
        ((TextView) rootView.findViewById(R.id.logouttxt)).setTextColor(Translations.getColor("textcolor"));
        ((TextView) rootView.findViewById(R.id.metrictitle)).setTextColor(Translations.getColor("textcolor"));
        // Requires arguments to be present. A missing "eventid" falls through to the session
        // event.
        eventId = getArguments().getString("eventid");
        if (eventId == null) {
            eventId = EventSession.getInstance().getEventId();
        }
        getArguments().getBoolean("from_my_profile");
        // Must run before the digital-pass check below, because this call is what sets
        // digitalPassUrl.
        refreshSettingsViews();
        bindClickListeners();

        // The pass button appears only when a pass URL exists and feature flag "90" is off.
        // Otherwise it keeps its layout visibility and gets no click handler.
        if (!TextUtils.isEmpty(digitalPassUrl) && !FeatureFlags.isFeatureEnabled("90")) {
            digitalPassFab = rootView.findViewById(R.id.fabDigitalPass);
            digitalPassFab.setVisibility(View.VISIBLE);
            backgroundDimmer = rootView.findViewById(R.id.background_dimmer);
            // When navbarColor reads as -1, the button is tinted with navigationColor instead.
            if (Translations.getColor("navbarColor") == -1) {
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(Translations.getColor("navigationColor")));
            } else {
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(Translations.getColor("navbarColor")));
            }
            digitalPassFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle is delayed by 200 ms on a handler bound to the click's thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (digitalPassClosed) {
                                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));
                                digitalPassClosed = false;
                                backgroundDimmer.setVisibility(View.VISIBLE);
                                // Returning true consumes every touch on the dimmer, so views
                                // underneath get no input while the popup is open.
                                backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        return true;
                                    }
                                });
                                showDigitalPassPopup();
                            } else {
                                // Mirrors the popup's dismiss listener. The dismiss call below
                                // would fire that listener too, setting the same state again.
                                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                                digitalPassClosed = true;
                                backgroundDimmer.setVisibility(View.GONE);
                                if (digitalPassPopup != null && digitalPassPopup.isShowing()) {
                                    digitalPassPopup.dismiss();
                                }
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * When offline and not yet confirmed, this warns that content may be unsynced. Confirming sets
     * syncConfirmed and calls logout again, which then passes the check. The flag stays true for
     * the fragment's lifetime, so later logouts skip the warning.
     */
    public void logout() {
        if (!syncConfirmed && !NetworkChangeReceiver.isOnline(getActivity())) {
            final ActionDialog.ActionDialogListener actionDialogListener = new ActionDialog.ActionDialogListener() {
                @Override
                public void onActionClick(View v, ActionDialog popup) {
                    popup.dismiss();
                    syncConfirmed = true;
                    logout();
                }
            };

            AlertDialogs.showConfirmDialog(getActivity(), false, "", Translations.get("settings_alert_message_not_all_content_synced"), Translations.get("profile_action_logout"), Translations.get("general_alert_button_cancel"), actionDialogListener, null);
            return;
        }

        LogoutHelper.logout(getActivity());
    }

    public void openMetricSettings() {
        showMetricDialog();
    }

    /**
     * Posted from applyLanguage. It stores the language for the event, makes that event current
     * and saved as active, returns result 415 with the refresh flag, and navigates back. It does
     * nothing once the fragment is detached.
     */
    public class LanguageChangeTask implements Runnable {

        String language;

        public LanguageChangeTask(String language) {
            this.language = language;
        }

        @Override
        public void run() {
            if (getActivity() != null) {
                DeviceUtils.saveSetting(getActivity(), eventId, "language", language);
                TCApplication.setCurrentEvent(getActivity(), eventId);
                Database.saveActiveEvent(AppLogger.APP_ID, eventId);
                Intent result = new Intent();
                result.putExtra(IntentKeys.RESULT_REFRESH, true);
                // The result is set before back navigation so it is in place when the activity
                // finishes.
                getActivity().setResult(415, result);
                getActivity().onBackPressed();
            }
        }

    }

    /**
     * The switch still has pushSwitchListener attached, so a row tap goes through the same
     * onPushToggled path as tapping the switch itself.
     */
    private static void toggleSwitch(SwitchCompat compoundButton, View v) {
        // checked to unchecked, and vice versa
        boolean switchState = compoundButton.isChecked();
        compoundButton.setChecked(!switchState);

    }

    /**
     * Used only when there is no current event, where the inline switch is hidden.
     */
    private void startPushSettings(View v) {
        Navigator.openScreen(getActivity(), new Intent(), Navigator.TARGET_PUSH, Translations.get("profile_action_allow_push"));
    }


    /**
     * Set once the user accepts logging out while offline; logout reads it to skip the
     * unsynced-content warning.
     */
    private boolean syncConfirmed;

    /**
     * All three rows dispatch through this fragment's onClick by view id.
     */
    public void bindClickListeners() {
        rootView.findViewById(R.id.lang).setOnClickListener(this);
        rootView.findViewById(R.id.logout).setOnClickListener(this);
        rootView.findViewById(R.id.metric).setOnClickListener(this);
    }

    /**
     * Rebuilds every dynamic row from stored settings and records. It runs from onActivityCreated
     * and again after a metric unit is chosen, so each block must tolerate repeated calls.
     */
    public void refreshSettingsViews() {
        // Version
        TextView versionTextView = (TextView) rootView.findViewById(R.id.version);
        versionTextView.setTextColor(Translations.getColor("textcolor"));
        try {
            // The translated template is filled with versionName by String.format. If the package
            // lookup fails, the stack trace is printed and the text keeps its layout value.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String tpl = Translations.get("settings_label_version_android");
            versionTextView.setText(String.format(tpl, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Language
        TextView lang = (TextView) rootView.findViewById(R.id.language);
        // Reports the row as a Spinner so accessibility services present it as a drop-down choice.
        lang.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Spinner.class.getName());
            }
        });
        lang.setTextColor(Translations.getColor("textcolor"));
        String language = DeviceUtils.getLanguage(getActivity(), eventId);
        lang.setText(getLanguageLabel(language));

         // Metric unit
        TextView metric = (TextView) rootView.findViewById(R.id.metricunit);
        metric.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Spinner.class.getName());
            }
        });
        metric.setTextColor(Translations.getColor("textcolor"));
        MetricUnit metricUnit = DeviceUtils.getMetricUnit(getActivity());
        metric.setText(metricUnit.getLabel(getContext()));

        // GET DIGITAL PASS
        DataRecord event = Database.queryFirst("events", "id", eventId);
        // Expects a stored row for eventId; the record is used without a null check.
        digitalPassUrl = event.getString("androiddigitalpass");

        // show or hide the logout button
        String eventPermission = event.getString("permissions", "public");
        boolean publicEventAndUser = false;
        // Hides the logout row only when both the event permission (defaulting to "public" when
        // absent) and the user's access level are "public". Otherwise the row stays and is
        // announced as a button.
        if (eventPermission.equals("public") && UserSession.getAccessLevel(getContext()).equals("public")) {
            publicEventAndUser = true;
        }
        if (publicEventAndUser) {
            rootView.findViewById(R.id.logout_container).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.logout_container).setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
        }

        // The privacy row is added only when the app record has a "privacyurl". The URL is read
        // from the captured record at click time.
        final DataRecord appRecord = Database.queryFirst("app", "id", AppLogger.APP_ID);
        if (appRecord.hasKey("privacyurl")) {
            final Context context = getContext();
            if (context != null) {
                final LinearLayout privacyContainer = (LinearLayout) rootView.findViewById(R.id.privacy_container);
                // Clearing first keeps repeated refreshes from stacking duplicate privacy cells.
                privacyContainer.removeAllViews();
                final Cell cell = new Cell(context, Translations.get("profile_action_privacy"), ViewUtils.getIcon(getActivity(), R.drawable.icon_privacy, Translations.getColor("actionImageOverlayColor")));
                cell.bind();
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = appRecord.getString("privacyurl");
                        Intent intent = new Intent();
                        intent.putExtra("url", url);
                        Navigator.openScreen(getActivity(), intent, Navigator.TARGET_PRIVACY, Translations.get("profile_action_privacy"));
                        // Logged after the navigation call, with the opened URL as the value.
                        Analytics.tracker.track("privacy", "app", AppLogger.APP_ID, url);
                    }
                });
                privacyContainer.addView(cell);
            }
        }

        // Discoverability
        if (Discoverability.isAvailable()) {
            // Discoverable
            boolean state = Discoverability.isDiscoverable(getContext());
            final SwitchCompat compoundButton = ((SwitchCompat) rootView.findViewById(R.id.switchDiscoverable));
            // The stored state is applied before the listener is attached, so on the first binding
            // it is not written back through setDiscoverable.
            compoundButton.setChecked(state);
            compoundButton.setOnCheckedChangeListener(discoverableSwitchListener);
            ((TextView) rootView.findViewById(R.id.switchDiscoverableLabel)).setText(Translations.get("networking_label_discoverable"));
            ((TextView) rootView.findViewById(R.id.switchDiscoverableDescription)).setText(Translations.get("networking_label_discoverable_info"));
        } else {
            rootView.findViewById(R.id.switchDiscoverableParent).setVisibility(View.GONE);
        }

        // Push notifications
        if (EventSession.getInstance().getEventId() != null) {
            // With a current event, the inline switch is shown and the list-style row is hidden.
            // Without one it is the reverse, and the row opens a separate push settings screen.
            rootView.findViewById(R.id.push_notifications_list).setVisibility(View.GONE);
            boolean state = PushUtils.isPushEnabled(EventSession.getInstance().getEventId());
            final SwitchCompat compoundButton = ((SwitchCompat) rootView.findViewById(R.id.switchView));
            compoundButton.setText(Translations.get("profile_action_allow_push"));
            compoundButton.setVisibility(View.VISIBLE);
            compoundButton.setTextColor(Translations.getColor("textcolor"));
            compoundButton.setChecked(state);
            compoundButton.setOnCheckedChangeListener(pushSwitchListener);
            compoundButton.setChecked(state);
            // Makes the whole row container act as the switch.
            rootView.findViewById(R.id.container_4).setOnClickListener((View v) -> toggleSwitch(compoundButton, v));
        } else {
            rootView.findViewById(R.id.switchViewParent).setVisibility(View.GONE);
            final TextView compoundButton = ((TextView) rootView.findViewById(R.id.push_notifications_list));
            compoundButton.setText(Translations.get("profile_action_allow_push"));
            compoundButton.setVisibility(View.VISIBLE);
            compoundButton.setTextColor(Translations.getColor("textcolor"));
            rootView.findViewById(R.id.container_4).setOnClickListener((View v) -> startPushSettings(v));
        }
    }

    /**
     * Offline, this shows a toast and reverts the switch with its listener detached, so the revert
     * does not come back here. For example, turning push on offline flips the switch back off
     * silently. Online, it logs the choice and starts the background task with the new state as
     * its parameter.
     */
    private void onPushToggled(CompoundButton buttonView, boolean isChecked) {
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(getContext(), Translations.get("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!buttonView.isChecked());
            buttonView.setOnCheckedChangeListener(pushSwitchListener);

        } else {
            Analytics.tracker.track("pushpermission", "app", AppLogger.APP_ID, isChecked ? "enabled" : "disabled");
            // The fragment is both host and callback. doInBackground branches on the parameter's
            // type and value, not on the task name.
            BackgroundTaskUtil.execute(this, this, "SettingAllowPushTask", isChecked);
        }
    }

    /**
     * Finds the code whose label equals the chosen text; if several match, the last one in the
     * list wins. If none match, the current language is kept, and a task is posted only when the
     * language actually changes.
     */
    private void applyLanguage(int selectedIndex, String selectedValue) {
        String currentLanguage = DeviceUtils.getLanguage(getActivity(), eventId);
        String newLanguage = currentLanguage;
        for (DataRecord record : languages) {
            String language = record.getString("language");
            if (getLanguageLabel(language).equals(selectedValue)) {
                newLanguage = record.getString("language");
            }
        }
        if (!currentLanguage.equals(newLanguage)) {
            // Posting defers the change until the dialog callback has returned.
            getHandler().post(new LanguageChangeTask(newLanguage));
        }
    }

    /**
     * Saves the unit whose label equals the chosen text, storing its toString value. Without a
     * context nothing is saved, but the views are still refreshed.
     */
    private void applyMetric(int selectedIndex, String selectedValue) {
        final Context context = getContext();
        if (context != null) {
            ArrayList<MetricUnit> metricUnits = MetricUnit.getAll();
            for (MetricUnit metric : metricUnits) {
                String metricLabel = metric.getLabel(context);
                if (metricLabel.equals(selectedValue)) {
                    DeviceUtils.setMetricUnit(getContext(), metric.toString());
                }
            }
        }
        refreshSettingsViews();
    }

    /**
     * "Yes" leads into logout, which can show a second dialog when offline.
     */
    private void showLogoutConfirm() {
        final ActionDialog.ActionDialogListener actionDialogListener = new ActionDialog.ActionDialogListener() {
            @Override
            public void onActionClick(View v, ActionDialog popup) {
                popup.dismiss();
                logout();
            }
        };
        AlertDialogs.showConfirmDialog(
                getActivity(),
                false,
                "",
                Translations.get("profile_alert_message_are_you_sure"),
                Translations.get("general_alert_button_yes"),
                Translations.get("general_alert_button_no"),
                actionDialogListener,
                null);
    }

    /**
     * A logged-in user gets a confirmation prompt. Otherwise the login screen is started with
     * request code 0 and flags for its menu and restart behaviour.
     */
    private void handleLogoutClick() {
        if (UserSession.isLoggedIn()) {
            showLogoutConfirm();
        } else {
            Intent intent = Login.createIntent(getContext());
            intent.putExtra("homebutton", false);
            intent.putExtra("restart", true);
            intent.putExtra("showFinishMenu", true);
            intent.putExtra("loginFromModule", true);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Choice labels are the same strings applyMetric compares against, so the dialog and the
     * handler must use the same label source.
     */
    private void showMetricDialog() {
        final List<ChoiceItem> choices = new ArrayList<>();
        ArrayList<MetricUnit> metricUnits = MetricUnit.getAll();
        Context context = getContext();
        if (context != null) {
            for (MetricUnit metric: metricUnits) {
                choices.add(new ChoiceItem(0, metric.getLabel(context)));
            }
        }
        AlertDialogs.showChoiceDialog(getContext(), Translations.get("settings_action_metric"), choices, new AlertDialogs.ItemSelectedListener() {
            @Override
            public void onItemSelected(int selectedIndex, String selectedValue) {
                applyMetric(selectedIndex, selectedValue);
            }
        });
    }   

    /**
     * Loads app-level languages when there is no event and event-level ones otherwise, then lists
     * only those found in DeviceUtils.supportedLanguages.
     */
    private void showLanguageDialog() {
        final List<ChoiceItem> choices = new ArrayList<>();

        if (eventId == null) {
            languages = Database.queryList("languages", "appid", AppLogger.APP_ID);
        } else {
            languages = Database.queryList("eventlanguages", "eventid", eventId);
        }
        for (DataRecord language : languages) {
            if (DeviceUtils.supportedLanguages.containsKey(language.getString("language", ""))) {
                choices.add(new ChoiceItem(0, getLanguageLabel(language.getString("language"))));
            }
        }

        AlertDialogs.showChoiceDialog(getContext(), Translations.get("settings_action_language"), choices, new AlertDialogs.ItemSelectedListener() {
            @Override
            public void onItemSelected(int selectedIndex, String selectedValue) {
                applyLanguage(selectedIndex, selectedValue);
            }
        });
    }

    /**
     * The dialog opens only when more than one row exists. Unsupported languages are counted too,
     * so the dialog can list fewer entries than the count.
     */
    public void onLanguageClicked() {
        int count;
        if (eventId == null) {
            count = Database.count("languages", "appid", AppLogger.APP_ID);
        } else {
            count = Database.count("eventlanguages", "eventid", eventId);
        }
        if (count > 1) {
            showLanguageDialog();
        }
    }

    /**
     * Keeps one inflated view across view recreation. It is detached from its old parent because a
     * view can have only one parent, and viewReused tells onActivityCreated to skip setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_settings, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    /**
     * Inflates the two-action layout and sizes the popup to it. measure(0, 0) uses unspecified
     * specs, so the measured size is the content's natural size.
     */
    public void showDigitalPassPopup() {

        View layout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        LoopdTextView downloadDigitalPass = layout.findViewById(R.id.tv_download_pass);
        LoopdTextView openWallet = layout.findViewById(R.id.tv_open_wallet);
        downloadDigitalPass.setText(DigitalPassStrings.get("digital_pass_download"));
        openWallet.setText(DigitalPassStrings.get("digital_pass_open_wallet_android"));
        digitalPassPopup = new PopupWindow(getActivity());
        layout.measure(0, 0);
        digitalPassPopup.setWidth(layout.getMeasuredWidth());
        digitalPassPopup.setHeight(layout.getMeasuredHeight());
        digitalPassPopup.setContentView(layout);
        // Focusable and outside-touchable let a tap outside close the popup; the transparent
        // background gives the window the background drawable that outside dismissal relies on.
        digitalPassPopup.setOutsideTouchable(true);
        digitalPassPopup.setFocusable(true);
        digitalPassPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Anchored just below the pass button.
        digitalPassPopup.showAsDropDown(digitalPassFab);
        // Runs on every dismissal (outside tap, the button's close path, download finish or error,
        // opening the wallet) and restores the closed icon and state.
        digitalPassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                digitalPassClosed = true;
                backgroundDimmer.setVisibility(View.GONE);
            }
        });
        downloadDigitalPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared progress dialog is shown on start and cancelled on error or
                // completion when it still exists. Both outcomes close the popup, and an empty
                // error text is replaced with a generic message.
                DigitalPassUtils.download(getContext(), digitalPassUrl, new DigitalPassCallback() {
                    @Override
                    public void onStart() {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        digitalPassPopup.dismiss();
                        if ("".equals(error)) {
                            error = Translations.get("general_alert_message_something_wrong");
                        }
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        digitalPassPopup.dismiss();
                    }
                });
            }
        });
        openWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is closed right after handing off to the wallet.
                DigitalPassUtils.openWallet(getContext());
                digitalPassPopup.dismiss();
            }
        });
    }

    /**
     * Dropping the progress dialog makes the null checks in late download and networking callbacks
     * skip it. rootView is kept for reuse.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.progressDialog = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lang) {
            onLanguageClicked();
        } else if (id == R.id.logout) {
            handleLogoutClick();
        } else if (id == R.id.metric) {
            openMetricSettings();
        }
    }

    /**
     * Parameter true: returns true when networking is enabled, first refreshing the inbox if the
     * host is a TCActivity; returns false otherwise. Parameter false: returns Networking's
     * discoverable state, or null when detached. Any non-Boolean parameter gives null.
     */
    @Override
    public Object doInBackground(String task, Object param) {
        if (param instanceof Boolean) {
            boolean newState = (boolean) param;
            if (newState) {
                if (Networking.isEnabled()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof TCActivity) {
                        Inbox.refresh(activity);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                if (getActivity() != null) {
                    return Networking.getDiscoverableState(getActivity());
                }
            }


        }
        return null;
    }

    @Override
    public void onPostExecute(String task, Object result) {
        // Returns early when no view was ever inflated.
        if (rootView == null) return;
        // Any Boolean false result flips the switch to the opposite of its current state. For
        // example, turning push on while networking is disabled returns false, and the switch goes
        // back off.
        if (result != null && result instanceof Boolean) {
            boolean pushAllowed = (boolean) result;
            if (!pushAllowed) {
                // task failed; revert the switch without triggering its listener
                SwitchCompat switchView = (SwitchCompat) rootView.findViewById(R.id.switchView);
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(!switchView.isChecked());
                switchView.setOnCheckedChangeListener(pushSwitchListener);
            }
        }
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgressUpdate(String task, Object params) {

    }

    /**
     * Cancellation leaves the switch as it is.
     */
    @Override
    public void onCancelled(String task) {
    }

    

}
