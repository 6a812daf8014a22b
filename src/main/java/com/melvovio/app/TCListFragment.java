package com.melvovio.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.aventri.hfsresearch8285.R;

/**
 * Base of the app's ListView screens. rootView and viewReused as in BaseFragment; rebuildList
 * lets a screen rebuild its list when its view is made again, showEmptyState shows the empty
 * state.
 */
public class TCListFragment extends ListFragment {
    protected View rootView;
    protected boolean viewReused;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rebuildList();
    }

    /** Rebuilds the list from what the screen already holds; true when it did. */
    public boolean rebuildList() {
        return false;
    }

    /** Shows the empty state in place of the list. */
    public void showEmptyState() {
        View empty = rootView == null ? null : rootView.findViewById(R.id.no_content);
        if (empty == null) return;
        getListView().setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }
}
