/*
 * Hosts AskAQuestionFragment as a child inside a frame it builds in code, passing on its own
 * arguments and the pager given to newInstance. The child is added once, in onViewCreated.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.askaquestion.AskAQuestionFragment;

/** The first tab: the sessions and speakers one can ask (AskAQuestionFragment). */
public class FirstFragment extends Fragment {
    private CustomViewPager pager;

    public static FirstFragment newInstance(Bundle arguments, int position, CustomViewPager pager, View tabsContainer) {
        FirstFragment fragment = new FirstFragment();
        fragment.setArguments(arguments);
        // Kept in a field, not in the arguments, and handed on to the child.
        fragment.pager = pager;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The child fragment manager needs an id to add a fragment into this frame.
        root.setId(View.generateViewId());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A child already in this frame is not added again.
        if (getChildFragmentManager().findFragmentById(view.getId()) != null) return;
        // An empty view, placed in the frame and handed to AskAQuestionFragment.newInstance.
        View placeholder = new View(view.getContext());
        ((FrameLayout) view).addView(placeholder);
        getChildFragmentManager().beginTransaction()
                .add(view.getId(), AskAQuestionFragment.newInstance(getArguments(), placeholder, null, pager)).commit();
    }
}
