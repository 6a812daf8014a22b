package com.melvovio.app;

import android.view.View;

import androidx.fragment.app.ListFragment;

/** Base of the app's list screens; rootView and viewReused as in BaseFragment. */
public class BaseListFragment extends ListFragment {
    protected View rootView;
    protected boolean viewReused;
}
