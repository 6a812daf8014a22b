/*
 * Shows a splash image while a background task syncs one event from the server, then routes the
 * user by the access state that comes back. onActivityCreated picks the splash by tablet or phone
 * and orientation, loads it scaled through ImageLoader callbacks that end in setSplashImage, reads
 * the forward intent from the arguments and starts LoadEventTask. The task's doInBackground builds
 * the request, stores the access state in its result field and pads the run to at least three
 * seconds. onPostExecute then opens activation, login, the event launcher or a time-mismatch
 * dialog. Each login screen starts with request code 0, and onActivityResult finishes the host
 * when that code returns.
 */
package app.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventChecker;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import database.Database;
import config.ThemeColors;
import localization.Translations;
import session.UserSession;

public class LoadEventFragment extends BaseFragment
{
    /**
     * Intent from the arguments to open after the launcher; onEventReady opens it once and then
     * nulls it, and whether it is null also sets the last argument of LauncherHelper.openLauncher.
     */
    private Intent forwardIntent;

    /**
     * Finishes the host right after starting activation, so the splash is not left beneath it;
     * passRecovery is true only for ACTIVATION_WITH_PASSWORD_RECOVERY.
     */
    private void showActivateAccount(String eventid, boolean passRecovery) {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        startActivity(ActivateAccountActivity.newIntent(activity, eventid, false, passRecovery, false));
        activity.finish();
    }

    /**
     * Target of the scaled-image callbacks, which can arrive after the view is gone, hence both
     * null checks; a null bitmap falls back to the bundled drawable passed in.
     */
    private void setSplashImage(Bitmap bmp, int defaultResId) {
        View view = getView();
        if (view == null) return;

        ImageView splash = (ImageView) view.findViewById(R.id.splash);
        if (splash == null) return;

        if (bmp != null) {
            splash.setImageBitmap(bmp);
        } else {
            splash.setImageResource(defaultResId);
        }
    }

    /**
     * Unlike showActivateAccount the host stays open; request code 0 makes onActivityResult finish
     * it once login returns.
     */
    private void showPasswordRecovery(String eventid) {
        Intent intent = Login.newIntent(getHostActivity());
        intent.putExtra("homebutton", false);
        intent.putExtra("eventid", eventid);
        intent.putExtra("passwordRecovery", true);

        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // onCreateView sets viewReused when it hands back the cached rootView; returning here
        // keeps the splash load and LoadEventTask from starting a second time.
        if (viewReused)
        {
            return;
        }

        Activity activity = getHostActivity();
        final String eventid = getArguments().getString("eventid");
        if (activity != null)
        {
            WindowManager wm = activity.getWindowManager();
            if (wm != null)
            {
                // Hide the toolbar when on this screen
                View toolbar = activity.findViewById(R.id.toolbar);
                if (toolbar != null)
                {
                    toolbar.setVisibility(View.GONE);
                }

                // Load the corresponding splash image
                Display display = wm.getDefaultDisplay();
                if (display != null)
                {
                    // Tablets read app-wide theme keys per orientation, while phones read an
                    // event-specific key; all loads pass the display height before the width.
                    if (NetworkUtils.isTablet(getContext()))
                    {
                        // Load tablet specific image
                        String url;
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            url = ThemeColors.getValue("splashscreenipadlandscape");
                            ImageLoader.loadScaled(url, display.getHeight(), display.getWidth(), new ImageLoader.ImageCallback() {
                                @Override
                                public void onImageLoaded(final Bitmap bitmap)
                                {
                                    setSplashImage(bitmap, R.drawable.splash_tablet_landscape);
                                }
                            });
                        }
                        else
                        {
                            url = ThemeColors.getValue("splashscreenipadportrait");
                            ImageLoader.loadScaled(url, display.getHeight(), display.getWidth(), new ImageLoader.ImageCallback() {
                                @Override
                                public void onImageLoaded(final Bitmap bitmap)
                                {
                                    setSplashImage(bitmap, R.drawable.splash_tablet_portrait);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Load mobile image
                        final String url = ThemeColors.getEventValue("splashscreeniPhone5", AppLogger.appId, eventid);
                        // An empty phone URL goes straight to the bundled splash with no load at
                        // all.
                        if (StringUtils.isEmpty(url))
                        {
                            ImageView splash = rootView.findViewById(R.id.splash);
                            splash.setImageResource(R.drawable.splash);
                        }
                        else
                        {
                            ImageLoader.loadScaled(url, display.getHeight(), display.getWidth(), new ImageLoader.ImageCallback() {
                                @Override
                                public void onImageLoaded(final Bitmap bitmap)
                                {
                                    setSplashImage(bitmap, R.drawable.splash);
                                }
                            });
                        }
                    }
                }
            }

            // Read only when the host exists, together with starting the task, so both are skipped
            // for a detached fragment.
            forwardIntent = getArguments().getParcelable("forwardIntent");
            new LoadEventTask(eventid).execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        handleResult(resultCode, data);

        final Activity activity = getHostActivity();
        if (activity != null)
        {
            // Request code 0 is shared by showPasswordRecovery, openLogin and
            // openLoginClearingData, so returning from any of them ends the host activity.
            if (requestCode == 0)
            {
                activity.finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept across view recreation; it must be detached from its old
        // parent before reuse, since Android refuses to add a view that already has one.
        if (null == rootView)
        {
            rootView = inflater.inflate(R.layout.fragment_load_event, container, false);
        }
        else
        {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        final ImageView imageView = (ImageView) getView().findViewById(R.id.splash);
        // Resource id 0 leaves the splash ImageView empty, dropping its reference to the splash
        // image.
        imageView.setImageResource(0);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ViewUtils.reset(getHostActivity());
    }

    /**
     * The Boolean returned by doInBackground is always true and unused; onPostExecute branches on
     * the result field instead.
     */
    public class LoadEventTask extends AsyncTask<Void, Void, Boolean>
    {
        EventAccess.AccessState result;
        String eventid;

        public LoadEventTask(final String eventid)
        {
            this.eventid = eventid;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Sync the event data from the server
            Activity activity = getHostActivity();

            long starttime = System.currentTimeMillis();
            final String time = TimeUtils.getCurrentTimestamp();
            String language = DeviceUtils.getLanguage(activity, eventid);

            // Chinese locale codes become script tags before being sent as lang, e.g. zh_TW
            // becomes zh-Hant; other languages pass unchanged.
            if (language.equals("zh_CN"))
            {
                language = "zh-Hans";
            }
            else if (language.equals("zh_TW"))
            {
                language = "zh-Hant";
            }

            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

            requestParams.add(new BasicNameValuePair("appid", AppLogger.appId));
            requestParams.add(new BasicNameValuePair("eventid", eventid));
            requestParams.add(new BasicNameValuePair("lang", language));
            requestParams.add(new BasicNameValuePair("currenttimestamp", time));
            requestParams.add(new BasicNameValuePair("os", "Android"));

            // Sends the timestamp stored in the local event row alongside the device's current
            // timestamp.
            requestParams.add(new BasicNameValuePair("timestamp", Database.getFirstRow("events", "id", eventid).get("timestamp")));

            if (activity != null)
            {
                requestParams.add(new BasicNameValuePair("bundleid", activity.getPackageName()));

                final String deviceId = DeviceUtils.getDeviceId(activity);
                requestParams.add(new BasicNameValuePair("deviceid", deviceId));
            }

            List<NameValuePair> userSessionParams = UserSession.getRequestParams(getContext(), AppLogger.appId, eventid);
            requestParams.addAll(userSessionParams);
            requestParams.add(new BasicNameValuePair("os", "Android"));

            String event = ApiClient.request("getEvent", requestParams, true);
            // EventAccess turns the raw response into the access state; Translations.load runs
            // whatever that state is.
            result = new EventAccess(activity).checkAccess(event, eventid);
            Translations.load(AppLogger.appId, eventid);

            // Only states other than NoAccess and Suspended refresh translations and prepare
            // images; those two return at once, skipping the minimum delay.
            if (result != EventAccess.AccessState.NoAccess && result != EventAccess.AccessState.Suspended)
            {
                Translations.refresh(AppLogger.appId, eventid);
                ImageLoader.prepareEvent(eventid);
            }
            else
            {
                return true;
            }

            long endtime = System.currentTimeMillis();
            long duration = endtime - starttime;

            // Pads the sync to at least 3000 ms so the splash stays visible: a 1200 ms sync sleeps
            // 1800 ms, while a 3500 ms one returns at once.
            long minduration = 3000;
            if (duration > minduration)
            {
                return true;
            }
            else
            {
                try
                {
                    Thread.sleep(minduration - duration);
                }
                catch (Exception e)
                {
                    // An interrupted sleep is only logged; the task still returns true.
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            final Activity activity = getHostActivity();
            // A detached fragment gets no navigation at all.
            if (activity == null) return;

            // Any state not matched below leaves the splash on screen with nothing opened.
            if (this.result == EventAccess.AccessState.ACTIVATION_WITH_PASSWORD_RECOVERY)
            {
                showActivateAccount(eventid, true);
            }
            else if (this.result == EventAccess.AccessState.ACTIVATION)
            {
                showActivateAccount(eventid, false);
            }
            else if (this.result == EventAccess.AccessState.PASSWORD_RECOVERY)
            {
                showPasswordRecovery(eventid);
            }
            else if (this.result == EventAccess.AccessState.Continue)
            {
                onEventReady(eventid);
            }
            else if (this.result == EventAccess.AccessState.LoginText)
            {
                openLogin();
            }
            else if (this.result == EventAccess.AccessState.NoAccess || this.result == EventAccess.AccessState.Suspended)
            {
                openLoginClearingData();
            }
            else if (this.result == EventAccess.AccessState.TIMESTAMP_INVALID)
            {
                // The dialog's button runs dismissAndExit.
                AlertDialogs.show(
                        getHostActivity(),
                        false,
                        Translations.get("empty_label_oops"),
                        Translations.get("general_alert_time_mismatch"),
                        Translations.get("facebook_alert_button_try_again"),
                        (view, dialog) -> dismissAndExit(view, dialog)
                );
            }
        }

        private void dismissAndExit(android.view.View v, ActionDialog dialog)
        {
            dialog.dismiss();
            // Result code 415 lets whoever started the host for a result tell this exit apart from
            // others.
            getHostActivity().setResult(415);
            getHostActivity().finish();
        }

        private void onEventReady(String eventid)
        {
            // Navigate to the event with the ID
            EventSession.getInstance().setEvent(getContext(), eventid);

            Activity activity = getHostActivity();

            DeviceUtils.getLanguage(getHostActivity(), eventid);
            TCApplication.setCurrentEvent(getHostActivity(), eventid);

            EventChecker.check(eventid);

            // When handleEvent returns true it has taken over the flow, so the host is finished
            // and no launcher opens.
            if (EventChecker.handleEvent(getHostActivity(), eventid))
            {
                if (activity != null) {
                    activity.finish();
                }
                return;
            }

            // The launcher opens only when the local launchers table holds rows for this event;
            // otherwise the host is just finished.
            if (Database.count("launchers", "eventid", eventid) > 0)
            {
                LauncherHelper.openLauncher(LoadEventFragment.this, eventid, forwardIntent == null);

                // Remove the splash image
                final ImageView imageView = (ImageView) getView().findViewById(R.id.splash);
                // The splash image is cleared once the launcher has been started.
                imageView.setImageDrawable(null);

                if (forwardIntent != null)
                {
                    // Opens the forward intent using its clazz and title extras, then clears it so
                    // it cannot open twice.
                    Navigator.open(getHostActivity(),
                            forwardIntent,
                            forwardIntent.getStringExtra("clazz"),
                            forwardIntent.getStringExtra("title"));
                    forwardIntent = null;
                }
            }
            else if (activity != null)
            {
                activity.finish();
            }
        }

        private void openLogin()
        {
            // Login for the LoginText state keeps the home button hidden and keeps event data.
            Intent intent = Login.newIntent(getHostActivity());
            intent.putExtra("homebutton", false);
            intent.putExtra("eventid", eventid);

            startActivityForResult(intent, 0);
        }

        /**
         * Used for NoAccess and Suspended: login shows the home button and is asked to delete all
         * event data.
         */
        private void openLoginClearingData()
        {
            Intent intent = Login.newIntent(getHostActivity());
            intent.putExtra("homebutton", true);
            intent.putExtra("deleteAllEventData", true);
            intent.putExtra("eventid", eventid);

            startActivityForResult(intent, 0);
        }
    }
}
