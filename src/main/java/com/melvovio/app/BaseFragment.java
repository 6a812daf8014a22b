package com.melvovio.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.NetworkUtils;

/**
 * Base of the app's screens. rootView is kept when the view is rebuilt; viewReused tells that
 * onCreateView handed the kept one back.
 */
public class BaseFragment extends Fragment {
    protected View rootView;
    protected boolean viewReused;
    /** Told when the network goes (offline, noConnection, noInternet) or comes back (online, connection), while the screen shows. */
    protected BroadcastReceiver offlineReceiver, onlineReceiver, noConnectionReceiver, refreshReceiver, noInternetReceiver, connectionReceiver;
    private boolean watchingNetwork;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isConnected(context)) {
                if (onlineReceiver != null) onlineReceiver.onReceive(context, intent);
                if (connectionReceiver != null) connectionReceiver.onReceive(context, intent);
            } else {
                if (offlineReceiver != null) offlineReceiver.onReceive(context, intent);
                if (noConnectionReceiver != null) noConnectionReceiver.onReceive(context, intent);
                if (noInternetReceiver != null) noInternetReceiver.onReceive(context, intent);
            }
        }
    };
    protected ProgressDialog progressDialog;
    /** The view of a screen while it loads. */
    protected View loadingView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The screen's name, as the screens it opens are told (extra FROM). */
    protected final String host = getClass().getSimpleName();

    /** A document to open once the storage permission (asked with the request code) is given. */
    public static class PendingDownload {
        final int requestCode;
        final String link;

        public PendingDownload(int requestCode, String link) {
            this.requestCode = requestCode;
            this.link = link;
        }
    }

    protected final java.util.List<PendingDownload> pendingDownloads = new java.util.ArrayList<>();

    /** Opens the documents that waited for the permission, once it is given. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        for (PendingDownload download : new java.util.ArrayList<>(pendingDownloads)) {
            if (download.requestCode != requestCode) continue;
            pendingDownloads.remove(download);
            if (granted) com.melvovio.app.utils.IntentUtils.openDocument(getActivity(), download.link);
        }
    }

    /** Hears the back press before the host closes (TCActivity); true keeps the screen open. */
    public boolean onBackPressed() {
        return false;
    }

    /** Where the screen was opened from (its extra FROM), or null. */
    public String getLaunchSource() {
        return getArguments() == null ? null : getArguments().getString("FROM");
    }

    /** Asks the user to log in before the screen's action goes on. */
    protected void showLoginPrompt() {
        requireLogin();
    }

    /** Asks the user to log in for this screen. */
    protected void requireLogin() {
        session.UserSession.showLogin(getActivity(), this, getArguments() == null ? null : getArguments().getString("launcherid"), getFragmentTitle());
    }

    /** Tells the user whether a report (ReportDialog) was sent. */
    protected final com.melvovio.app.modules.activityFeed1.ReportDialog.ReportHandler reportHandler =
            new com.melvovio.app.modules.activityFeed1.ReportDialog.ReportHandler() {
                @Override
                public void onReported(boolean sent) {
                    if (getContext() == null) return;
                    android.widget.Toast.makeText(getContext(), localization.Translations.get(sent ? "general_alert_message_report_sent"
                            : "general_alert_message_please_check_your_connection"), android.widget.Toast.LENGTH_LONG).show();
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        watchingNetwork = offlineReceiver != null || onlineReceiver != null || noConnectionReceiver != null || noInternetReceiver != null
                || connectionReceiver != null;
        if (watchingNetwork) requireContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (watchingNetwork) requireContext().unregisterReceiver(networkReceiver);
        watchingNetwork = false;
    }

    /** The screen's title, as its opener gave it. */
    public String getFragmentTitle() {
        return getArguments() == null ? "" : getArguments().getString("title", "");
    }

    public Handler getHandler() {
        return handler;
    }

    /** The screen's list (android.R.id.list), for screens that show one. */
    public ListView getListView() {
        return getView().findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        ListView list = getListView();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
    }

    public void onListItemClick(ListView list, View view, int position, long id) {
    }

    /** The screen's result, for whoever opened it. */
    public void setResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity != null) activity.setResult(resultCode, data);
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /** Passes a child screen's result on to whoever started the host. */
    public void handleResult(int resultCode, Intent data) {
        Activity activity = getHostActivity();
        if (activity != null && resultCode != Activity.RESULT_CANCELED) activity.setResult(resultCode, data);
    }
}
