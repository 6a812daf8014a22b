package com.melvovio.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. rootView is kept when the view is rebuilt; viewReused tells that
 * onCreateView handed the kept one back.
 */
public class BaseFragment extends Fragment {
    protected View rootView;
    protected boolean viewReused;
    /** Set when onCreateView handed back the kept view (the settings' name for viewReused). */
    protected boolean viewRecreated;
    protected ProgressDialog progressDialog;
    /** The view of a screen while it loads, under the names its screens give it. */
    protected View loadingView, baseView, fragmentView;
    private final Handler handler = new Handler(Looper.getMainLooper());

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
