/*
 * Lists either conversation messages or notifications for the active event, chosen by eventInbox.
 * The constructor sets that flag, and the "iseventinbox" argument can override it in onCreate.
 * reloadList pulls rows from MessageQueries and installs a fresh MessageAdapter. It runs when the
 * view is created, on every resume after the first, and when handleNewIntent receives a message of
 * this list's kind. skipResumeRefresh is shared by onResume and onPause: it skips the first
 * resume, and until it is cleared, onPause marks nothing read. The root view is kept across view
 * recreation.
 */
package app.inbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AppLogger.LogWriter;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.NoContentView;
import com.melvovio.app.views.RowDividerDecoration;

import localization.Translations;
import model.Message;

import java.util.List;

public class MessageListFragment extends BaseListFragment {

    /**
     * True lists non-notification messages and false lists notifications. The flag also decides
     * the empty-state title and whether onPause marks anything read.
     */
    private boolean eventInbox = false;
    /**
     * Running total of vertical scroll deltas, reset to zero each time the view is created.
     */
    private int scrollOffset = 0;
    /**
     * Starts true so that the resume right after onViewCreated does not load the list a second
     * time. It is cleared by that first refreshOnResume or by enableResumeRefresh.
     */
    private boolean skipResumeRefresh = true;

    public MessageListFragment() {
        this(false);
    }

    @SuppressLint("ValidFragment")
    public MessageListFragment(boolean eventInbox) {
        this.eventInbox = eventInbox;
    }

    private View findLoadingBar() {
        return rootView.findViewById(R.id.loading_bar);
    }

    private void reloadList() {
        // Also reached from handleNewIntent and refreshOnResume, which can run when no view
        // exists.
        if (getActivity() == null || getView() == null) {
            // don't load if not in interface
            return;
        }
        List<Message> allMessageList;

        if (eventInbox) {
            allMessageList = MessageQueries.getMessages();
        }

        else {
            allMessageList = MessageQueries.getNotifications();
        }

        if (allMessageList.isEmpty()) {
            showEmpty();
        }

        else {
            showContent();
            RecyclerView recyclerView = getRecyclerView();
            // A new layout manager, animator and adapter are set on every reload, so the list is
            // rebuilt from scratch each time.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            if (recyclerView.getItemDecorationCount() == 0) {
                // prevent adding the decorator more than once
                recyclerView.addItemDecoration(new RowDividerDecoration(getContext()));
            }
            MessageAdapter adapter = new MessageAdapter(getActivity());
            adapter.setMessages(allMessageList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataChanged();
        }
    }

    private void showLoading() {
        View loadingBar = findLoadingBar();
        if (loadingBar == null) {
            return;
        }
        ViewUtils.prepareShow(getActivity(), loadingBar);
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void enableResumeRefresh() {
        skipResumeRefresh = false;
    }

    public void handleNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // The intent must carry a non-empty "conversationid", or it is ignored.
        if (bundle == null || !bundle.containsKey("conversationid") || StringUtils.isEmpty(bundle.getString("conversationid"))) {
            return;
        }

        String convId = bundle.getString("conversationid", "");
        LogWriter.log("Notification : " + eventInbox + " : Received new message with Id : " + convId);

        // Only the matching list reloads. The event inbox takes messages whose isNotification is
        // false, and a missing extra also reads as false. The notifications list takes those
        // marked true. For example, eventInbox false with isNotification true reloads, while
        // eventInbox true with isNotification true does not.
        if ((eventInbox && !bundle.getBoolean("isNotification")) || (!eventInbox && bundle.getBoolean("isNotification"))) {
            // we need to show it in this list
            reloadList();
        }
    }

    public void refreshOnResume() {
        // On the first call after creation, this clears the flag and returns, because
        // onViewCreated has already loaded the list.
        if (skipResumeRefresh) {
            skipResumeRefresh = false;
            return;
        }
        reloadList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // After recreation, the no-argument constructor leaves eventInbox false, so this
            // argument is what keeps an event inbox in that mode. The current value serves as the
            // default.
            eventInbox = getArguments().getBoolean("iseventinbox", eventInbox);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the id that onOptionsItemSelected treats as close.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, Translations.get("general_alert_button_close"));
        item.setIcon(R.drawable.ad_close_x);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained rootView is reused, but it must first be removed from its previous parent,
        // because a View can have only one parent at a time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recyclerview, container, false);
        } else {
            viewReused = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // not the event inbox, so mark all notifications as read
        if ((!eventInbox) && !skipResumeRefresh) {
            MessageQueries.markAllNotificationsRead();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // close button
            Navigator.goBack(this);
        }
        // Super is still called after going back, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showLoading();

        // Reset before reloadList, so the scrollTo below moves to the top. The listener then adds
        // each dy: scrolling down 40 and then up 15 leaves 25.
        scrollOffset = 0;

        Activity activity = getActivity();

        if (activity != null && activity.getApplicationContext() != null) {
            reloadList();

            RecyclerView recyclerView = getRecyclerView();
            recyclerView.scrollTo(0, scrollOffset);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    scrollOffset += dy;
                }
            });
        }
    }

    @Override
    public NoContentView createNoContentView() {
        // The event inbox keeps the layout's own title, and only the notifications list sets a
        // translated one.
        NoContentView noContentView = rootView.findViewById(R.id.no_content);
        if (eventInbox) {
            return noContentView;
        }
        noContentView.setTitle(Translations.get("notifications_placeholder_notifications"));
        return noContentView;
    }
}
