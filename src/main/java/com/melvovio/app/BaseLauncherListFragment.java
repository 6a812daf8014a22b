package com.melvovio.app;

import android.view.View;

import androidx.fragment.app.ListFragment;

import com.melvovio.app.utils.ViewUtils;

public class BaseLauncherListFragment extends ListFragment {
    protected View rootView;
    protected boolean viewReused;

    /** Ends onCreateView: gives the screen's texts the app's typeface. */
    protected void updateViews() {
        ViewUtils.applyTypefaces(rootView);
    }
}
