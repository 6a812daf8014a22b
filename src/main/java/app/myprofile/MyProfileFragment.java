/*
 * Builds and refreshes a profile screen for the signed-in registrant. onResume starts a background
 * fetch of the profile from the server, which is stored through ServerDataStore, and at once calls
 * refreshViews to rebuild every section from local Database records, UserSession and Translations.
 * When the fetch ends it repaints, so refreshViews runs twice per resume and clears each container
 * before adding cells. The push and discoverability switches send changes through
 * BackgroundTaskUtil and Discoverability, with this fragment as the resolver, and the push switch
 * is flipped back on failure. An optional floating button toggles a digital pass popup, sharing
 * the fabClosed flag with the popup's dismiss listener.
 */
package app.myprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.aventri.hfsresearch8285.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BarcodeUtils;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DigitalPassUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.ServerDataStore;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.InfoCellBuilder;
import com.melvovio.app.views.LoopdTextView;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import database.Database;
import download.DownloadCallback;
import menu.MenuHelper;
import networking.Discoverability;
import networking.DiscoverabilityRequest;
import repository.Repository;
import session.UserSession;
import strings.LocalizedStrings;
import localization.Translations;

/**
 * Implements Repository and BackgroundTaskUtil.TaskListener so the fragment can be passed as both
 * caller and callback to BackgroundTaskUtil.runTask and Discoverability.setDiscoverable.
 */
public class MyProfileFragment extends BaseFragment implements Repository, BackgroundTaskUtil.TaskListener {

    /**
     * Registrant record reloaded from UserSession on each refreshViews pass that has a context;
     * the header, cells and meta fields of that pass all read it.
     */
    private DataRecord userData;

    /**
     * Read from the fragment arguments in refreshViews, so it stays null until the first refresh;
     * onActivityResult forwards it to the host.
     */
    private String eventId;

    /**
     * A new popup is created by each showDigitalPassMenu call; the button handler dismisses it
     * only if it exists and is showing.
     */
    PopupWindow digitalPassPopup;
    /**
     * Taken from the event's androiddigitalpass column; the floating button is set up only when
     * this is non-empty, and downloadPass uses it.
     */
    private String digitalPassUrl;
    private FloatingActionButton digitalPassButton;
    /**
     * Overlay shown while the pass menu is open; its touch listener consumes every touch so the
     * screen below cannot be used.
     */
    private View dimmerView;
    /**
     * True while the pass menu is closed; the button tap flips it, and the popup's dismiss
     * listener sets it back so a tap outside the popup keeps the icon in step.
     */
    private boolean fabClosed = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment with ContentUtils, using a list descriptor, once the host
        // activity exists.
        ContentUtils.attach(this, ContentUtils.create("90", "list", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child returns 415 with no data, the data is built here so the host gets the event
        // id and a link back to this launcher; for example launcherid abc gives linktomodule
        // /launcherId:abc. The host then finishes.
        if(resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", eventId);
            data.putExtra("linktomodule", "/launcherId:"+getArguments().getString("launcherid"));

            getActivity().setResult(415, data);
            getActivity().finish();
        }
        // The super call still runs, receiving the built intent instead of null when the branch
        // above was taken.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once and kept across view recreation; viewReused marks that
        // the existing tree is returned again.
        if(this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_profile_new, container, false);
        }else {
            this.viewReused = true;
            // A view can have only one parent, so a reused root is detached from its old parent
            // before it is returned.
            if (this.rootView.getParent() != null) ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
        }
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch starts first; refreshViews below paints from local data right away, and the
        // fetch's onPostExecute repaints when it finishes.
        loadProfile();

        // Records a launcher view keyed by the launcherid argument, or null when that argument is
        // absent.
        com.melvovio.app.utils.Analytics.instance.trackView("launcher", getArguments().getString("launcherid", null));
        refreshViews();
    }

    private void loadProfile() {
        // The response is not handed back; a successful result is written to ServerDataStore, and
        // onPostExecute only triggers a repaint.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Context context = getContext();
                // A detached fragment has no context, so nothing is fetched, though onPostExecute
                // still calls refreshViews.
                if (context == null) return null;

                DataRecord userData = UserSession.getUser(context);
                List<NameValuePair> params = new ArrayList<>();
                // Sends the registrant id from the session and the event id from EventSession, not
                // the eventid argument.
                params.add(new BasicNameValuePair("registrantid", userData.get("id")));
                params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));

                String result = ApiClient.post("profile/get", params, context);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a status string of exactly 200 stores the data object; any other
                    // status, or a parse failure (whose stack trace is printed), leaves the stored
                    // data unchanged.
                    if(jsonObject.getString("status").equals("200")) {
                        ServerDataStore.store(jsonObject.getJSONObject("data"));
                    }else {
                        final String error = jsonObject.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, so rebuilding views here is allowed.
                refreshViews();
            }
        }.execute();
    }

    /**
     * Rebuilds each section from local records. Work that needs a context is skipped when the
     * fragment is detached, while the digital pass button and title colours are still handled.
     * Containers are cleared before filling because this runs more than once per resume.
     */
    public void refreshViews() {
        eventId = getArguments().getString("eventid");

        Context context = getContext();

        // Settings, app record and event are looked up by the eventid argument and by the app id
        // from AppLogger.
        DataRecord myProfileSettings = Database.getFirst("myprofilesettings", "eventid", eventId);
        DataRecord appRecord = Database.getFirst("app", "id", AppLogger.appId);
        DataRecord event = Database.getFirst("events", "id", eventId);
        digitalPassUrl = event.get("androiddigitalpass");

        if (context != null) {
            // Header
            userData = UserSession.getUser(context);
            // Without an id in the session record the whole header is hidden; otherwise it shows
            // only if at least one of firstname, name, function or company is present.
            if (!userData.has("id")) {
                rootView.findViewById(R.id.header_container).setVisibility(View.GONE);
            } else {
                ViewUtils.setVisible(rootView.findViewById(R.id.header_container), userData.hasAny("firstname", "name", "function", "company"));
                ((TextView) rootView.findViewById(R.id.name)).setText(userData.getOrDefault("firstname", "") + " " + userData.getOrDefault("name", ""));
                if (userData.has("function")) {
                    ((TextView) rootView.findViewById(R.id.title)).setText(userData.get("function"));
                } else {
                    rootView.findViewById(R.id.title).setVisibility(View.GONE);
                }

                if (userData.has("company")) {
                    ((TextView) rootView.findViewById(R.id.company)).setText(userData.get("company"));
                } else {
                    rootView.findViewById(R.id.company).setVisibility(View.GONE);
                }


                RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
                TextView tvInitial = (TextView) rootView.findViewById(R.id.initial);

                image.setContentDescription(Translations.getString("general_label_image"));
                tvInitial.setContentDescription(Translations.getString("general_label_image"));

                // With an image URL, the rounded image gets a white border 4 wide and the initials
                // view is hidden. Otherwise DisplayUtils.getInitials builds initials from the same
                // joined name.
                if (userData.has("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    image.setBorderWidth(4);
                    image.setColor(Color.WHITE);
                    tvInitial.setVisibility(View.GONE);

                    ImageLoader.load(image, userData.getUrl("imageurl", false));
                } else {
                    image.setVisibility(View.GONE);
                    tvInitial.setVisibility(View.VISIBLE);
                    tvInitial.setText(DisplayUtils.getInitials(userData.getOrDefault("firstname", "") + " " + userData.getOrDefault("name", "")));
                }
            }

            // Personal Info
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.container_0);
            // container_0 is emptied first, and the personal info cell is added only for a user
            // with an id.
            container.removeAllViews();
            if (userData.has("id")) {
                container.setVisibility(View.VISIBLE);
                Cell personalInfo = new Cell(context, Translations.getString("profile_label_personal_info"), true);
                personalInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        // Opens personal info with the title argument as the screen title.
                        Navigator.open(getActivity(), i, Navigator.PERSONAL_INFO, getArguments().getString("title"));
                    }
                });
                container.addView(personalInfo);
            }

            // The barcode cell appears only when showbarcode is 1 and the user has a scan code.
            // container_0 is made visible here as well, since the personal info branch does not do
            // so for a user without an id.
            if (myProfileSettings.getOrDefault("showbarcode", "0").equals("1")) {
                if (userData.has("scancode")) {
                    container.setVisibility(View.VISIBLE);
                    View cell = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container, false);
                    ((TextView) cell.findViewById(R.id.text)).setText(userData.get("scancode"));

                    // The CODE_128 bitmap is as wide as the display in pixels and 84 dp tall; if
                    // encoding throws, the cell is still added with its text but no image.
                    int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    ImageView barcode = (ImageView) cell.findViewById(R.id.barcode);
                    try {
                        barcode.setImageBitmap(BarcodeUtils.encodeAsBitmap(userData.get("scancode"), BarcodeFormat.CODE_128, width, DisplayUtils.dpToPx(84, getActivity())));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }


                    container.addView(cell);
                }
            }

            // Profile data
            container = (LinearLayout) rootView.findViewById(R.id.container);
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            // Meta values keyed by this registrant id are added through ViewUtils.addMetaFields
            // from the root view, after the profile container has been shown and emptied.
            ViewUtils.addMetaFields(this, "registrantmetavalue", "registrantid", userData.get("id"), rootView, false);

            // extra views
            container = (LinearLayout) rootView.findViewById(R.id.container_1);
            container.removeAllViews();
            if (userData.has("id")) {
                // Settings named with hide show their cell when the value is 0 or missing.
                if (myProfileSettings.getOrDefault("hideattendeesinterests", "0").equals("0")) {
                    container.setVisibility(View.VISIBLE);
                    // Interest names are joined with a comma and a space: Golf and Wine give
                    // "Golf, Wine", and an empty list gives an empty hint.
                    String interests = "";

                    // Only rows not marked deleted and belonging to this registrant are read.
                    List<DataRecord> interestsData = Database.getList("interests", "isdeleted = '0' AND registrantid", userData.get("id"));
                    for (DataRecord interest : interestsData) {
                        if (!interests.equals("")) {
                            interests += ", ";
                        }
                        interests += interest.getOrDefault("name", "");
                    }

                    View cell = new InfoCellBuilder(context, R.layout.cell_info_data_hint)
                            .setText(R.id.text, Translations.getString("profile_label_interests"))
                            .setText(R.id.hint, interests)
                            .build(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent();
                                    Navigator.open(getActivity(), i, Navigator.INTERESTS, Translations.getString("interests_title_interests"));
                                }
                            });

                    container.addView(cell);
                }

                if (myProfileSettings.getOrDefault("hideattendeestatus", "0").equals("0")) {
                    container.setVisibility(View.VISIBLE);
                    // The first non-deleted mood row gives the status hint, which is empty when
                    // that row has no name.
                    DataRecord mood = Database.getFirst("mood", "isdeleted = '0' AND registrantid", userData.get("id"));

                    View cell = new InfoCellBuilder(context, R.layout.cell_info_data_hint)
                            .setText(R.id.text, Translations.getString("profile_label_status"))
                            .setText(R.id.hint, mood.getOrDefault("name", ""))
                            .build(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent();
                                    Navigator.open(getActivity(), i, Navigator.STATUS, Translations.getString("status_title_status"));
                                }
                            });

                    container.addView(cell);
                }
            }

            // The check-in cell is appended to container_1 after interests and status, even for a
            // user without an id; it is added only when disableeventcheckin is 0 or missing.
            String disableEventCheckIn = Database.getFirst("checkinsettings", "eventid", EventSession.getInstance().getEventId()).getOrDefault("disableeventcheckin", "0");
            if(disableEventCheckIn.equals("0")) {
                MenuHelper.addCheckInCell(container, userData.get("eventid"), null, getActivity(), false, true, false);
            }

            // View Travel Details
            if (myProfileSettings.getOrDefault("traveldetailsenabled", "0").equals("1")) {
                // The travel section shows only when traveldetailsenabled is 1; otherwise the
                // whole container_2 is hidden.
                rootView.findViewById(R.id.container_2).setVisibility(View.VISIBLE);

                container = (LinearLayout) rootView.findViewById(R.id.container_2);
                container.removeAllViews();
                Cell travelDetails = new Cell(context, Translations.getString("profile_action_traveldetails"), ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_travel, Translations.getColor("actionImageOverlayColor")));
                travelDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        Navigator.open(getActivity(), i, Navigator.TRAVEL_DETAILS, Translations.getString("traveldetails_title_traveldetails"));
                    }
                });

                container.addView(travelDetails);
            } else {
                rootView.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // QR code section is always hidden
            rootView.findViewById(R.id.container_3).setVisibility(View.GONE);

            // Settings
            LinearLayout holder = (LinearLayout) rootView.findViewById(R.id.container_4);
            // The switch row is found before removeAllViews detaches it and is then put back, so
            // the same switch instance survives every refresh while the other cells are dropped.
            View view = holder.findViewById(R.id.switchViewParent);
            holder.removeAllViews();
            if (view != null) {
                // Accessibility services are told the holder is a Switch, so the row is announced
                // as a toggle.
                holder.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(v, info);
                        info.setClassName(android.widget.Switch.class.getName());
                    }
                });
                holder.addView(view);
            }

            final Cell settings = new Cell(context, Translations.getString("profile_action_settings"), ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_settings, Translations.getColor("actionImageOverlayColor")));
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    // The extra tells the settings screen it was opened from this profile.
                    i.putExtra("from_my_profile", true);
                    Navigator.open(getActivity(), i, Navigator.SETTINGS, Translations.getString("settings_title_page"));
                }
            });

            // Index 0 puts the settings cell above the re-added switch row.
            holder.addView(settings, 0);

            // Privacy
            holder = (LinearLayout) rootView.findViewById(R.id.container_5);
            holder.removeAllViews();
            // The privacy cell exists only when the app record has a privacyurl; a tap opens it in
            // the web screen and logs an analytics event with that URL.
            if (appRecord.has("privacyurl")) {
                Cell privacy = new Cell(context, Translations.getString("profile_action_privacy"), ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_privacy, Translations.getColor("actionImageOverlayColor")));
                privacy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = appRecord.get("privacyurl");
                        Intent i = new Intent();
                        i.putExtra("url", url);
                        Navigator.open(getActivity(), i, Navigator.WEB, Translations.getString("profile_action_privacy"));
                        Analytics.instance.trackEvent("privacy", "app", AppLogger.appId, url);
                    }
                });

                holder.addView(privacy);
            }

            // discoverable
            if (Discoverability.isAvailable()) {
                final boolean discoverable = Discoverability.isDiscoverable(getContext());
                SwitchCompat switchview = (SwitchCompat) rootView.findViewById(R.id.switchDiscoverable);
                switchview.setChecked(discoverable);
                switchview.setOnCheckedChangeListener(discoverableSwitchListener);
                TextView titleTextView = (TextView) rootView.findViewById(R.id.switchDiscoverableLabel);
                titleTextView.setTextColor(Translations.getColor("textcolor"));
                titleTextView.setContentDescription(Translations.getString("networking_label_discoverable"));
                titleTextView.setText(Translations.getString("networking_label_discoverable"));

                TextView descriptionTextView = (TextView) rootView.findViewById(R.id.switchDiscoverableDescription);
                descriptionTextView.setText(Translations.getString("networking_label_discoverable_info"));
            }else {
                rootView.findViewById(R.id.container_5b).setVisibility(View.GONE);
            }

            // Push
            boolean push = PushSettings.isPushEnabled(EventSession.getInstance().getEventId());

            SwitchCompat switchview = (SwitchCompat) rootView.findViewById(R.id.switchview);
            switchview.setChecked(push);

            TextView descriptionTextView = (TextView) rootView.findViewById(R.id.push);
            descriptionTextView.setTextColor(Translations.getColor("textcolor"));
            descriptionTextView.setText(Translations.getString("profile_action_allow_push"));

            // Attached after setChecked so that this pass's listener handles only later user
            // changes.
            switchview.setOnCheckedChangeListener(pushSwitchListener);

            // show login / logout button
            String permissions = event.getOrDefault("permissions", "public");

            boolean showLogoutButton;
            // A public event shows the button only in loginenabled or private access mode; any
            // other permissions value always shows it.
            if (permissions.equals("public")) {
                if (!UserSession.getAccessMode(context).equals("loginenabled")
                        && !UserSession.getAccessMode(context).equals("private")) {
                    showLogoutButton = false;
                } else {
                    showLogoutButton = true;
                }
            } else {
                showLogoutButton = true;
            }

            if (showLogoutButton) {
                LinearLayout logoutContainer = (LinearLayout) rootView.findViewById(R.id.container_6);
                logoutContainer.removeAllViews();
                // A logged-in user gets a logout cell that asks for confirmation first; otherwise
                // a login cell is shown.
                if (UserSession.isLoggedIn(getActivity())) {
                    final Cell logout = new Cell(context, Translations.getString("profile_action_logout"), ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_logout, Translations.getColor("actionImageOverlayColor")));
                    logout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmLogout();
                        }
                    });

                    logoutContainer.addView(logout);
                } else {
                    final Cell login = new Cell(context, Translations.getString("profile_action_login"), ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_logout, Translations.getColor("actionImageOverlayColor")));
                    login.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent loginIntent = Login.createIntent(getContext());

                            loginIntent.putExtra("homebutton", false);
                            loginIntent.putExtra("restart", true);
                            loginIntent.putExtra("showFinishMenu", true);
                            loginIntent.putExtra("loginFromModule", true);

                            // Started from the fragment with request code 0, so the result comes
                            // back to onActivityResult above.
                            startActivityForResult(loginIntent, 0);
                        }
                    });

                    logoutContainer.addView(login);
                }
            } else {
                rootView.findViewById(R.id.container_6).setVisibility(View.GONE);
            }
        }
        // Runs outside the context check; the button is shown only for a non-empty pass URL and is
        // otherwise left as the layout defines it.
        if (!TextUtils.isEmpty(digitalPassUrl)) {
            digitalPassButton = (FloatingActionButton) rootView.findViewById(R.id.fabDigitalPass);
            digitalPassButton.setVisibility(View.VISIBLE);

            dimmerView = rootView.findViewById(R.id.background_dimmer);

            // When navbarColor is exactly white, the button is tinted with navigationColor instead
            // of navbarColor.
            if (Translations.getColor("navbarColor") == Color.WHITE){
                digitalPassButton.setBackgroundTintList(ColorStateList.valueOf(Translations.getColor("navigationColor")));

            } else {
                digitalPassButton.setBackgroundTintList(ColorStateList.valueOf(Translations.getColor("navbarColor")));
            }

            digitalPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle runs 200 ms after the tap on the tapping thread's looper. Opening
                    // sets the close icon, shows the dimmer and shows the popup; closing restores
                    // the badge icon, hides the dimmer and dismisses a showing popup.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (fabClosed) {
                                digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));
                                fabClosed = false;
                                dimmerView.setVisibility(View.VISIBLE);
                                dimmerView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        // Returning true consumes every touch on the dimmer, so
                                        // nothing under it reacts while the menu is open.
                                        return true;
                                    }
                                });
                                showDigitalPassMenu();
                            } else {
                                digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                                fabClosed = true;
                                dimmerView.setVisibility(View.GONE);
                                if (digitalPassPopup != null && digitalPassPopup.isShowing()){
                                    digitalPassPopup.dismiss();
                                }
                            }
                        }
                    }, 200);
                }
            });
        }
        applyTitleColors();
    }

    /**
     * Offline, the switch is flipped back and a toast is shown. Online, the change is logged and
     * MyProfileAllowPushTask runs in the background with the new value.
     */
    private void handlePushToggle(CompoundButton buttonView, boolean isChecked) {
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(getContext(), Translations.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
            // The listener is removed around the flip so setChecked does not call this method
            // again and loop.
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!buttonView.isChecked());
            buttonView.setOnCheckedChangeListener(pushSwitchListener);
        } else {
            Analytics.instance.trackEvent("pushpermission", "event", EventSession.getInstance().getEventId(), isChecked ? "enabled" : "disabled");
            // This fragment is passed as both owner and listener; a false result later reaches
            // revertSwitchOnFailure.
            BackgroundTaskUtil.runTask(this, this, "MyProfileAllowPushTask", isChecked);
        }
    }

    private void applyTitleColors() {
        // getView is null before the view exists or after it is destroyed, and then no colours are
        // applied.
        View root = getView();
        if (root == null) return;

        root.findViewById(R.id.header).setBackgroundColor(Translations.getColor("titleBackgroundColor"));
        ((TextView) root.findViewById(R.id.name)).setTextColor(Translations.getColor("titleFontColor"));
        ((TextView) root.findViewById(R.id.title)).setTextColor(Translations.getColor("titleFontColor"));
        ((TextView) root.findViewById(R.id.company)).setTextColor(Translations.getColor("titleFontColor"));
    }

    /**
     * Shows a yes/no dialog; only the yes button has a listener, and it dismisses the dialog and
     * then calls logout.
     */
    private void confirmLogout() {
        ActionDialog.ActionDialogListener adl = new ActionDialog.ActionDialogListener() {
            @Override
            public void onActionClick(View view, ActionDialog actionDialog) {
                actionDialog.dismiss();

                MyProfileFragment.this.logout();
            }
        };

        AlertDialogs.show(getActivity(), false, "", Translations.getString("profile_alert_message_are_you_sure"), Translations.getString("general_alert_button_yes"), Translations.getString("general_alert_button_no"), adl, null);
    }

    /**
     * Set once the user chooses to log out despite unsynced content, so the next logout call skips
     * the warning; nothing in this class resets it.
     */
    private boolean syncDismissed;

    // Warns first when not all content is synced; result codes 245/415 tell the caller how to leave the profile
    private void logout() {
        if (syncDismissed || NetworkChangeReceiver.isSynced(getActivity())) {
            // The loginenabled and private access modes clear the stored user and then restart
            // from a launcher host or finish any other host; other modes keep the user and leave
            // the event.
            if (UserSession.getAccessMode(getActivity()).equals("loginenabled") ||
                    UserSession.getAccessMode(getActivity()).equals("private")) {
                UserSession.clearUser(getActivity());
                if(getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).restartApp(null);
                }else {
                    getActivity().setResult(415);
                    getActivity().finish();
                }
            } else {
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).exitEvent();
                } else {
                    getActivity().setResult(245);
                    getActivity().finish();
                }
            }
        } else {
            ActionDialog.ActionDialogListener adl = new ActionDialog.ActionDialogListener() {
                @Override
                public void onActionClick(View view, ActionDialog actionDialog) {
                    actionDialog.dismiss();

                    syncDismissed = true;
                    // The repeated call passes the first check now that syncDismissed is true.
                    logout();
                }
            };

            AlertDialogs.show(getActivity(), false, "", Translations.getString("profile_alert_message_not_all_content_synced"), Translations.getString("profile_action_logout"), Translations.getString("general_alert_button_cancel"), adl, null);
        }
    }

    /**
     * Builds a new popup on each call, sized to its content's unconstrained measure, and drops it
     * below the button. Outside touch and focus let a tap elsewhere or back close it, and the
     * dismiss listener resets the button state.
     */
    public void showDigitalPassMenu() {
        View popupView = getLayoutInflater().inflate(R.layout.dialog_layout, null);

        LoopdTextView downloadPassTextView = (LoopdTextView) popupView.findViewById(R.id.tv_download_pass);
        LoopdTextView openWalletTextView = (LoopdTextView) popupView.findViewById(R.id.tv_open_wallet);
        downloadPassTextView.setText(LocalizedStrings.getString("digital_pass_download"));
        openWalletTextView.setText(LocalizedStrings.getString("digital_pass_open_wallet_android"));

        digitalPassPopup = new PopupWindow(getActivity());
        // UNSPECIFIED lets the content take its natural size, which then becomes the popup's width
        // and height.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        digitalPassPopup.setWidth(popupView.getMeasuredWidth());
        digitalPassPopup.setHeight(popupView.getMeasuredHeight());
        digitalPassPopup.setContentView(popupView);
        digitalPassPopup.setOutsideTouchable(true);
        digitalPassPopup.setFocusable(true);
        digitalPassPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        digitalPassPopup.showAsDropDown(digitalPassButton);
        digitalPassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resetting here as well as in the button handler keeps fabClosed and the icon in
                // step however the popup closes.
                digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                fabClosed = true;
                dimmerView.setVisibility(View.GONE);
            }
        });

        // download pass
        downloadPassTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DigitalPassUtils.downloadPass(getContext(), digitalPassUrl, new DownloadCallback() {
                    @Override
                    public void onStart() {
                        // progressDialog comes from the base class and may be null, so each
                        // callback checks it before use.
                        if (progressDialog != null)
                            progressDialog.show();
                    }

                    @Override
                    public void onError(String error) {
                        digitalPassPopup.dismiss();
                        if (progressDialog != null)
                            progressDialog.cancel();

                        // An empty error message is replaced by the generic translated one before
                        // it is shown.
                        if ("".equals(error)){
                            error = Translations.getString("general_alert_message_something_wrong");
                        }
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        if (progressDialog != null)
                            progressDialog.cancel();

                        digitalPassPopup.dismiss();
                    }
                });
            }
        });

        // open wallet
        openWalletTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed right after the wallet is opened, which also resets the
                // button through the dismiss listener.
                DigitalPassUtils.openWallet(getContext());
                digitalPassPopup.dismiss();
            }
        });
    }

    @Override
    public void onTaskFinished(String name) {

    }

    @Override
    public Object resolveSetting(String name, Object value) {
        // A Boolean true becomes an enable request and false a disable request; any non-Boolean
        // value yields null.
        Object result = null;
        if (value instanceof Boolean) {
            if ((Boolean) value) {
                result = DiscoverabilityRequest.enable();
            } else {
                result = DiscoverabilityRequest.disable(getActivity());
            }
        }
        return result;
    }

    @Override
    public void onSettingUpdated(String name, Object result) {

    }

    @Override
    public void revertSwitchOnFailure(String name, Object result) {
        // Only an explicit Boolean false counts as failure; the push switch is then flipped back
        // with its listener detached so no new task starts.
        if (result != null && result instanceof Boolean && !((Boolean) result)) {
            SwitchCompat switchview = (SwitchCompat) rootView.findViewById(R.id.switchview);
            switchview.setOnCheckedChangeListener(null);
            switchview.setChecked(!switchview.isChecked());
            switchview.setOnCheckedChangeListener(pushSwitchListener);
        }
    }

    /**
     * Kept in a field so the same instance can be detached and re-attached when the switch is
     * flipped back in code.
     */
    private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            handlePushToggle(buttonView, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener discoverableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // This fragment is passed as the repository, so Discoverability can call
            // resolveSetting with the new value.
            Discoverability.setDiscoverable(getActivity(), MyProfileFragment.this, isChecked);
        }
    };
}
