package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.views.NoContentView;

/**
 * Base of the app's list screens: a ListView list (android.R.id.list) or a RecyclerView
 * (R.id.recycler_view) with its empty state (R.id.no_content). rootView and viewReused as in
 * BaseFragment.
 */
public class BaseListFragment extends ListFragment {
    protected View rootView;
    protected boolean viewReused;
    protected ProgressDialog progressDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A RecyclerView screen has no ListView for ListFragment to find.
        if (view.findViewById(android.R.id.list) != null) super.onViewCreated(view, savedInstanceState);
    }

    /** The screen's result, for whoever opened it. */
    public void setResult(int resultCode, Intent data) {
        if (getActivity() != null) getActivity().setResult(resultCode, data);
    }

    public RecyclerView getRecyclerView() {
        return rootView.findViewById(R.id.recycler_view);
    }

    /** The empty state of the screen. */
    public NoContentView createNoContentView() {
        return rootView.findViewById(R.id.no_content);
    }

    public void showEmpty() {
        show(false);
    }

    public void showContent() {
        show(true);
    }

    private void show(boolean content) {
        View loading = rootView.findViewById(R.id.loading_bar);
        if (loading != null) loading.setVisibility(View.GONE);
        getRecyclerView().setVisibility(content ? View.VISIBLE : View.GONE);
        createNoContentView().setVisibility(content ? View.GONE : View.VISIBLE);
    }
}
