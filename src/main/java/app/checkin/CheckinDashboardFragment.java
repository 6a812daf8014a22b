package app.checkin;

import android.os.Bundle;

/** The dashboard tab of the check-in screen: everyone checked in, the latest first. */
public class CheckinDashboardFragment extends CheckinListFragment {
    public static CheckinDashboardFragment newInstance(String parentType, String parentId) {
        CheckinDashboardFragment fragment = new CheckinDashboardFragment();
        Bundle arguments = new Bundle();
        arguments.putString("parenttype", parentType);
        arguments.putString("parentid", parentId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void updateCounters() {
        load();
    }
}
