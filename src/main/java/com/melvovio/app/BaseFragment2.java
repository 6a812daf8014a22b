package com.melvovio.app;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.ViewUtils;

public class BaseFragment2 extends Fragment {
    protected View rootView;

    /** Ends onCreateView: gives the screen's texts the app's typeface. */
    protected void finishViewSetup() {
        ViewUtils.applyTypefaces(rootView);
    }
}
