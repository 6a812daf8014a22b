package com.melvovio.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.aventri.hfsresearch8285.R;

/**
 * Base of the app's ListView screens. rootView and viewReused as in BaseFragment; t2 lets a
 * screen rebuild its list when its view is made again, r2 shows the empty state.
 */
public class TCListFragment extends ListFragment {
    protected View rootView;
    protected boolean viewReused;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        t2();
    }

    /** Rebuilds the list from what the screen already holds; true when it did. */
    public boolean t2() {
        return false;
    }

    /** Shows the empty state in place of the list. */
    public void r2() {
        View empty = rootView == null ? null : rootView.findViewById(R.id.no_content);
        if (empty == null) return;
        getListView().setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }
}
