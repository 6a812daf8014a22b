package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. rootView is kept when the view is rebuilt; viewReused tells that
 * onCreateView handed the kept one back.
 */
public class BaseFragment extends Fragment {
    protected View rootView;
    protected boolean viewReused;

    public Activity getHostActivity() {
        return getActivity();
    }

    /** Passes a child screen's result on to whoever started the host. */
    public void handleResult(int resultCode, Intent data) {
        Activity activity = getHostActivity();
        if (activity != null && resultCode != Activity.RESULT_CANCELED) activity.setResult(resultCode, data);
    }
}
