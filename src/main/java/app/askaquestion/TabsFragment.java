/*
 * Shows two tabbed child fragments in a pager with a tab strip, keeping its inflated view across
 * view recreations. onCreateView inflates the layout once and then returns the cached view,
 * flagging reuse so that onActivityCreated skips rebuilding the adapter and strip. The inner
 * adapter creates each tab fragment lazily and caches it in this fragment's fields. Each tab gets
 * the arguments, the pager and the tabs container.
 */
package app.askaquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.CustomViewPager;
import com.melvovio.app.modules.askaquestion.FirstFragment;
import com.melvovio.app.modules.askaquestion.SecondFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.views.PagerSlidingTabStrip;
import localization.Translations;

public class TabsFragment extends BaseFragment {
    private FirstFragment firstFragment;
    private SecondFragment secondFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A reused view already has its adapter and tab strip wired, so this setup runs only after
        // the first inflation.
        if(viewReused) {
            return;
        }

        Bundle bundle = getArguments();

        // The child fragment manager ties the tab fragments' lifecycle to this fragment rather
        // than to the activity.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), bundle);

        // Get the view pager.
        viewPager = (CustomViewPager) getView().findViewById(R.id.pager);
        // Set the pagerAdapter onto the view pager
        viewPager.setAdapter(adapter);

        // Give the tab strip the ViewPager
        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);

        tabStrip.setShouldExpand(true);

        tabStrip.setViewPager(viewPager);
        tabsContainer = getView().findViewById(R.id.tabscontainer);

        viewPager.setCurrentItem(0);

        tabStrip.attachContainer(getActivity(), tabsContainer);

        // With only two pages, a limit of one keeps the hidden tab's fragment alive instead of
        // destroying it on swipe.
        viewPager.setOffscreenPageLimit(1);

        Runnable r = new Runnable() {

            @Override
            public void run() {

                tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        };

        // Runs 500 ms later on the container's message queue, after the rest of this setup has
        // finished.
        tabsContainer.postDelayed(r, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

    /**
     * These are assigned in onActivityCreated and are also read by the adapter when it builds the
     * tab fragments.
     */
    PagerSlidingTabStrip tabStrip;
    CustomViewPager viewPager;
    View tabsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment, or detach the cached one for reuse
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        }
        else {
            viewReused = true;
            // An Android view can have only one parent, so the cached view must be detached from
            // its old container before it is returned for reattachment.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires arguments to be set; if the launcherid key is absent, null is tracked.
        Analytics.tracker.track("launcher", getArguments().getString("launcherid", null));
    }

    public class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The bundle is not used; the tab fragments read the fragment's arguments through getArguments()
         * instead.
         */
        public TabsPagerAdapter(FragmentManager fm, Bundle bundle) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 falls through to a null title.
            switch (position) {
                case 0:
                    return Translations.translate(Constants.firstTabTitle);
                case 1:
                    return Translations.translate(Constants.secondTabTitle);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Reuses the cached instance, so repeated getItem calls for a position return
                    // the same fragment.
                    firstFragment = firstFragment == null ? FirstFragment.newInstance(getArguments(), 0, viewPager, tabsContainer) : firstFragment;
                    return firstFragment;
                case 1:
                    secondFragment = secondFragment == null ? SecondFragment.newInstance(getArguments(), 1, viewPager, tabsContainer) : secondFragment;
                    return secondFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the two positions handled in getItem and getPageTitle.
            return 2;
        }
    }
}
