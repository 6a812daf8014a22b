/*
 * Lists polls in a swipe-to-refresh RecyclerView, reloading them through a PollsRequest.
 * onCreateView binds the views and starts the first load with the loading bar shown. onResume,
 * swipe refresh and the PollListener refresh callback reload without it. Results arrive in
 * onLoadFinished under loader id 200001, which hides both spinners, drops polls with no options or
 * no votes, and creates or updates the list adapter. The adapter survives reloads until onDestroy
 * stops its refresh timer, while view references are cleared in onDestroyView.
 */
package app.polls;

import android.graphics.PointF;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.hfsresearch8285.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.PollTextKeys;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import loaders.VotingLoader;
import localization.Translations;

import java.util.ArrayList;
import java.util.List;

public class PollsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, PollListener  {

    private RecyclerView pollList;
    /**
     * Holds the latest successful response's polls after filtering and is replaced on each such
     * load.
     */
    private List<PollObject> polls = new ArrayList<>();
    /**
     * Created on the first non-empty result and reused after that, so later loads update the same
     * adapter.
     */
    private PollListAdapter pollsController;

    private View rootView;
    private ProgressBar loadingBar;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noContentView;

    /**
     * Starts the first load with the loading bar shown and wires swipe-to-refresh.
     */
    private void setupRefresh() {
        loadPolls(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline swipes stop the spinner at once and show a no-connection Snackbar
                // instead of sending a request.
                if(NetworkUtils.isConnected(getActivity()))
                    refreshPolls(PollsFragment.this, false);
                else {
                    swipeRefresh.setRefreshing(false);
                    Snackbar.make(rootView, Translations.translate(PollTextKeys.NO_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Each call starts a new PollsRequest. The loading bar is shown only when asked for and is
     * hidden again in onLoadFinished.
     */
    private void loadPolls(boolean showLoadingBar) {
        if(showLoadingBar) loadingBar.setVisibility(View.VISIBLE);
        new PollsRequest(this).execute();
    }

    private void setupViews() {
        pollList = (RecyclerView) rootView.findViewById(R.id.recycle_view_polls);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        emptyText = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // Overrides smoothScrollToPosition so that programmatic scrolls use a scroller with its
        // own speed.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity()){
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {

                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {

                    //This controls the direction in which smoothScroll looks
                    //for your view
                    @Override
                    public PointF computeScrollVectorForPosition
                    (int targetPosition) {
                        return null;
                    }

                    //This returns the milliseconds it takes to
                    //scroll one pixel.
                    @Override
                    protected float calculateSpeedPerPixel
                    (DisplayMetrics displayMetrics) {
                        // At 480 dpi this gives 300/480 = 0.625 ms per pixel, so 1000 pixels take
                        // about 625 ms. On any density an inch takes 300 ms.
                        return 300f/displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };


        pollList.setLayoutManager(layoutManager);
        noContentView = (LinearLayout) rootView.findViewById(R.id.view_no_content);
        noContentView.setVisibility(View.GONE);
        emptyText.setText(Translations.translate("activityfeed_label_no_content_yet"));
        // Disables nested scrolling, so the list does not pass scroll events to a scrolling
        // parent.
        pollList.setNestedScrollingEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "105" identifier that is later passed to PollListAdapter.
        ContentUtils.loadInto(this, ContentUtils.getEntry("105", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String eventid = getArguments().getString("eventid");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated against container without being attached, and the framework
        // attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_polls, container, false);
        setupViews();
        // setupViews must run first because setupRefresh uses loadingBar and swipeRefresh.
        setupRefresh();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the adapter's refresh callbacks and timer keeps them from running after the
        // fragment is gone.
        if (pollsController != null) {
            pollsController.removeRefreshCallbacks();
            pollsController.stopRefreshTimer();
        }

        pollsController = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment holds no views while it has no view hierarchy, and the next onCreateView
        // binds them again.
        pollList = null;
        rootView = null;
        loadingBar = null;
        emptyText = null;
        swipeRefresh = null;
        loadingView = null;
        noContentView = null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Only loader id 200001 is handled; results from other ids are ignored.
        int id = loader.getId();

        // Result of the voting loader
        if (id == 200001) {
            // Both indicators are hidden before the response is checked, so they stop whether the
            // load worked or failed.
            loadingBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);

            if (data != null) {
                VotingResponseObject response = (VotingResponseObject) data;

                // A missing status or any error shows the generic error Snackbar. A status other
                // than "200" or "dbsuccess" leaves the list unchanged.
                if (response.getStatus() != null && response.getError() == null) {
                    if (response.getStatus().equalsIgnoreCase("200") || response.getStatus().equalsIgnoreCase("dbsuccess")) {
                         polls = response.getPolls();

                        if (polls.size() > 0) {

                            pollList.setVisibility(View.VISIBLE);
                            noContentView.setVisibility(View.GONE);
                            swipeRefresh.setEnabled(true);

                           // Remove polls that have no options or no votes.
                            List<PollObject> allPolls = new ArrayList<>();
                            allPolls.addAll(polls);

                            // The loop iterates over a copy because removing from polls while
                            // iterating it would throw ConcurrentModificationException.
                            for (PollObject poll : allPolls) {

                                // Counts are strings: given polls with total votes "12", "0" and
                                // "5", the middle one is removed and two reach the adapter.
                                if (poll.getOptionCount().equalsIgnoreCase("0") ||
                                        poll.getTotalVotes().equalsIgnoreCase("0")) {
                                    polls.remove(poll);
                                }
                            }

                            // The first result creates and attaches the adapter, and later results
                            // only hand it the new list.
                            if (pollsController == null) {
                                pollsController = new PollListAdapter(polls, this, getActivity(), "105", false);
                                pollList.setAdapter(pollsController);
                            } else
                                pollsController.updatePolls(polls);

                        } else if (polls.size() == 0) {
                            // INVISIBLE keeps the list's space, and swipe refresh stays off while
                            // the no-content view shows.
                            pollList.setVisibility(View.INVISIBLE);
                            noContentView.setVisibility(View.VISIBLE);
                            swipeRefresh.setEnabled(false);
                        }
                    }

                } else {
                    Snackbar.make(rootView, Translations.translate(PollTextKeys.GENERIC_ERROR), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(rootView, Translations.translate(PollTextKeys.GENERIC_ERROR), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {}

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations asyncInputOperations = null;

        if (args != null) {
            // The optional "votingRequestObject" parcelable stays null when the loader is created
            // without args.
            asyncInputOperations = args.getParcelable("votingRequestObject");
        }

        // The id is not checked here, so every id gets a VotingLoader.
        return new VotingLoader<Object>(getActivity(), new PollsRequest(this), asyncInputOperations);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Logs the "launcher" event only when the arguments carry "launcherid". Each resume then
        // reloads without the loading bar, including the first resume after onCreateView's load.
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("launcherid")) Analytics.tracker.trackEvent("launcher", getArguments().getString("launcherid", null));
        }

        loadPolls(false);
    }

    @Override
    public void refresh() {
        loadPolls(false);
    }

    @Override
    public void onLoginRequired() {
        // Opens login as a module login without restart, using request code 0.
        Intent login = Login.createIntent(getActivity());
        login.putExtra("loginFromModule", true);
        login.putExtra("restart", false);
        startActivityForResult(login, 0);
    }

    /**
     * Called by the swipe listener with the fragment and delegates straight to loadPolls.
     */
    static void refreshPolls(PollsFragment fragment, boolean showLoader) {
        fragment.loadPolls(showLoader);
    }
}
