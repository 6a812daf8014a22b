/*
 * Shows the current event's conversations as a list and opens the one the user taps. When the chat
 * service is enabled, onResume first fills the list from the local database through
 * loadConversations. It then registers four local broadcast receivers and asks ChatManager to load
 * channels. The receivers show or hide the loading bar, raise error alerts, or reload the list,
 * and onPause unregisters them. loadConversations stores the query rows in channels and turns them
 * into badged ListItems, ConversationAdapter styles each row from the channel at the same
 * position, and rebuildList rebuilds the items from the stored rows without querying again.
 */
package app.inbox2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCListFragment;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConversationBadge;

import database.Database;
import localization.Translations;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The rootView and viewReused fields used below are not declared here, so they come from the
 * superclass chain, which also calls the rebuildList override.
 */
public class ConversationListFragment extends TCListFragment {

    /**
     * Request code passed by openNewChat and checked in onActivityResult, so that only the
     * new-chat screen's result opens a conversation.
     */
    private static final int NEW_CHAT_REQUEST = 2;
    /**
     * Rows from the last conversation query, kept so rebuildList can reuse them and so
     * ConversationAdapter can read the row at each list position.
     */
    private List<DataRecord> channels;
    /**
     * Read from the fragment arguments in onCreateView; rebuildList does nothing unless it is
     * true.
     */
    private boolean fromNotification;
    /**
     * One ListItem per row of channels, in the same order, so position i in both lists refers to
     * the same conversation.
     */
    private List<Object> conversations;

    /**
     * Runs when channel loading starts and shows the loading bar, calling ViewUtils.prepareShow
     * before making it visible.
     */
    private BroadcastReceiver channelsStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            View loadingBar = getLoadingBar();
            if (loadingBar != null) {
                ViewUtils.prepareShow(getActivity(), loadingBar);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Every new-message broadcast re-runs the full database query and rebuilds the adapter, rather
     * than updating a single row.
     */
    private BroadcastReceiver messageReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.LogWriter.log("FRD_REF", "new messages broadcast");
            loadConversations();
        }
    };


    /**
     * Runs when channel loading finishes: it hides the loading bar and reloads the list from the
     * database.
     */
    private BroadcastReceiver channelsCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
            // The reload is skipped while getListView() returns null. The loading bar is still hidden in
            // that case.
            if ((ConversationListFragment.this.getListView() != null)) {

                AppLogger.LogWriter.log("FRD_REF", "channels refreshed broadcast");
                loadConversations();
            }
        }
    };

    /**
     * Runs when channel loading fails: it hides the loading bar and shows an alert with no title.
     */
    private BroadcastReceiver channelsErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
            // The alert uses the broadcast's "error" extra when present, otherwise a translated
            // generic message.
            if (intent.hasExtra("error")) {
                AlertDialogs.showAlert(ConversationListFragment.this.getActivity(), false, "", intent.getStringExtra("error"));
            } else {
                AlertDialogs.showAlert(ConversationListFragment.this.getActivity(), false, "", Translations.translate("general_alert_message_something_wrong"));
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports this screen to ContentUtils tracking once the host activity exists.
        ContentUtils.track(this, ContentUtils.getScreenName("70", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the new-chat action does not
        // appear.
        setHasOptionsMenu(true);
    }

    /**
     * Opens the new-chat screen for a result; the chosen registrants come back through
     * onActivityResult. Nothing happens when the fragment is detached.
     */
    private void openNewChat() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            Intent intent = new Intent();
            Navigator.openForResult(activity, intent, Navigator.NEW_CHAT, Translations.translate("inbox_title_new_chat"), NEW_CHAT_REQUEST);
        }
    }

    /** The registrants picked for a new chat: opens the conversation with them. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extra is read only when data is non-null, because a cancelled screen can return no
        // intent.
        int[] ids = data == null ? null : data.getIntArrayExtra("registrant_ids");
        if (requestCode == NEW_CHAT_REQUEST && resultCode == Activity.RESULT_OK && ids != null && ids.length > 0 && getActivity() != null) {
            StringBuilder registrantIds = new StringBuilder();
            // Joins the ids with commas and adds a separator only once the builder is non-empty,
            // so {4, 17, 9} becomes "4,17,9".
            for (int id : ids) registrantIds.append(registrantIds.length() == 0 ? "" : ",").append(id);
            ChatLauncher.open(getActivity(), registrantIds.toString(), null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action is added only when chat is enabled; its item id 1 is what
        // onOptionsItemSelected matches.
        if (UserSession.isChatEnabled(this.getContext())) {
            MenuItem item = menu.add(Menu.NONE, 1, 0, Translations.translate("inbox_title_new_chat"));
            item.setIcon(R.drawable.new_post);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and kept. On later calls it is detached from its old
        // parent first, because Android rejects adding a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // The arguments must be present, since getArguments() is dereferenced directly.
        fromNotification = getArguments().getBoolean("fromNotification", false);

        // If the conversation page should be navigated to, we do this below
        if (fromNotification) {
            // Determine if chat is enabled or not based on messagingsettings.enablechat setting
            DataRecord messagingSettings = Database.findRecord("messagingsettings", "eventid", EventSession.getInstance().getEventId());

            // Chat counts as enabled when there is no settings row or no enablechat value; only
            // "0", in any case, disables it.
            boolean chatEnabled = true;
            if (messagingSettings != null && messagingSettings.has("enablechat")) {
                chatEnabled = !messagingSettings.get("enablechat").equalsIgnoreCase("0");
            }

            FragmentActivity activity = getActivity();
            Intent intent = new Intent();

            // We pass the conversation Id we should navigate to and set the 'fromNotification' flag
            intent.putExtra("id", getArguments().getString("conversationId"));
            intent.putExtra("fromNotification", fromNotification);
            // The conversation is opened with a fixed title whether or not chat is enabled.
            Navigator.navigate(activity, intent, Navigator.CONVERSATION, "New message");

            if (!chatEnabled) {
                // When chat is disabled, the host activity is finished after the conversation
                // screen has been started.
                getActivity().finish();
            }

        }

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row object comes from the ListView's adapter, which holds the ListItems built in
        // loadConversations.
        Object o = l.getItemAtPosition(position);
        FragmentActivity activity = getActivity();
        // This is an exact class match, so subclasses of ListItem or other row objects are
        // ignored.
        if (activity != null && o.getClass() == ListItem.class) {
            ListItem conversationItem = (ListItem) o;
            Intent intent = new Intent();
            intent.putExtra("id", conversationItem.getId());

            Navigator.navigate(activity, intent, Navigator.CONVERSATION, conversationItem.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Even for id 1, the superclass result is returned, so this method never reports the item
        // as consumed by itself.
        int id = item.getItemId();

        // Id 1 matches the item added in onCreateOptionsMenu.
        if (id == 1) {
            openNewChat();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Receivers are unregistered only when an activity is still attached.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Each of the four receivers that onResume registers is passed here before the superclass
            // call.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsStartedReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsCompletedReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsErrorReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceivedReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // onResume re-registers the receivers each time, which matches the unregistering in
        // onPause.
        super.onResume();


        Activity activity = getActivity();

        if (activity != null) {
            // When the chat service is disabled, only the empty state is shown: no receivers are
            // registered and no query runs.
            if(UserSession.isPubNubEnabled()) {
                Context appContext = activity.getApplicationContext();
                if (appContext != null) {
                    // Local rows are shown before channel loading starts. The action strings below
                    // must match the broadcasts ChatManager sends for these receivers to fire.
                    loadConversations();
                    ChatManager.registerReceiver(appContext, "TC.PUBNUB.loading_channels_started", channelsStartedReceiver);
                    ChatManager.registerReceiver(appContext, "TC.PUBNUB.loading_channels_completed", channelsCompletedReceiver);
                    ChatManager.registerReceiver(appContext, "TC.PUBNUB.loading_channels_error", channelsErrorReceiver);
                    ChatManager.registerReceiver(appContext, "TC.PUBNUB.message_received", messageReceivedReceiver);

                    // Channel loading is started only when the host is a TCActivity; for any other
                    // host, the list shows only what the database already holds.
                    if (activity instanceof TCActivity) {
                        ChatManager.startLoadingChannels(activity);
                    }
                }
            } else {
                showEmptyState();
            }
        }
    }

    // Escapes single quotes so a value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text "null" before quotes are doubled, so "O'Hara"
        // becomes "O''Hara".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds the list from one SQL query that joins messages, participants, registrants and
     * messaging settings, all limited to the current event. It excludes the messaging-settings
     * conversation and public conversations whose lastmessage is empty, since NULLIF maps '' to
     * NULL. It keeps public conversations and those where the current registrant is a participant
     * with status 'joined'. GROUP BY collapses the duplicate rows the joins produce into one per
     * conversation, and public ones are sorted first, each group by newest lastmessagedate.
     */
    private void loadConversations() {
        FragmentActivity activity = getActivity();

        // A detached fragment has no activity for the session lookups, so nothing is queried.
        if (activity == null)
            return;

        // Messaging settings of the current event
        DataRecord messagingSettings = Database.findRecord("messagingsettings", "eventid", EventSession.getInstance().getEventId());


        // We want to fetch all channels, but exclude the conversation of the messaging settings
        String query = "SELECT conversation.* " +
                "FROM conversation " +
                "LEFT JOIN " +
                "conversationmessage " +
                "ON conversationmessage.isdeleted = '0' AND conversationmessage.conversationid = conversation.id " +
                "LEFT JOIN conversationparticipant " +
                "ON conversationparticipant.conversationid = conversation.id " +
                "LEFT JOIN registrant " +
                "ON registrant.id = conversationparticipant.registrantid AND registrant.eventid = '" + escapeSql(EventSession.getInstance().getEventId()) + "' " +
                "LEFT JOIN messagingsettings " +
                "ON messagingsettings.eventid = '" + escapeSql(EventSession.getInstance().getEventId()) + "' AND messagingsettings.conversationid != conversation.id " +
                "WHERE conversation.id != '" + escapeSql(messagingSettings.get("conversationid")) + "' " +
                "AND conversation.eventid = '" + escapeSql(EventSession.getInstance().getEventId()) + "' " +
                "AND ((conversation.public != '1') " +
                "OR (conversation.public = '1' AND NULLIF(conversation.lastmessage, '') IS NOT NULL)) " +
                "AND ((registrant.id = '" + escapeSql(UserSession.getRegistrantId(activity)) + "' " +
                "AND conversationparticipant.status = 'joined') " +
                // Public channels are always fetched
                "OR conversation.public = '1') " +
                "GROUP BY conversation.id " +
                "ORDER BY conversation.public DESC, " +
                    "conversation.lastmessagedate DESC";

        // The result is stored before the view check so that rebuildList can rebuild the list from
        // it without querying again.
        channels = Database.rawQuery(query);

        // With no view there is nothing to update, but channels already holds the fresh rows.
        if(getView() == null) {
            return;
        }

        // A null or empty result hides the list and shows the no-content image and translated text
        // instead.
        if ((channels == null) || (channels.isEmpty())) {
            getView().findViewById(android.R.id.list).setVisibility(View.GONE);
            getView().findViewById(R.id.no_content).setVisibility(View.VISIBLE);

            ImageView image = (ImageView) getView().findViewById(R.id.no_content_img);
            image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));

            TextView text = (TextView) getView().findViewById(R.id.no_content_text);
            text.setText(Translations.translate("messaging_label_empty_inbox_text"));
        } else {
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_content).setVisibility(View.GONE);

            // A new item list is built on every load, so no rows from an earlier load remain.
            conversations = new ArrayList<Object>();

            DataRecord currentUserRecord = UserSession.getCurrentUser(activity);
            // The name is first name, a space, then last name, such as "Ann Lee"; a missing part
            // becomes empty, leaving a stray space.
            String currentUserName = currentUserRecord.get("firstname", "") + " " + currentUserRecord.get("name", "");

            for (DataRecord conversation : channels) {
                String id = conversation.get("id");
                String title = conversation.get("name");
                String subTitle = conversation.get("lastmessageauthor");
                String info = conversation.get("lastmessage");
                String time = conversation.get("lastmessagedate");
                String imageUrl = conversation.get("imageurl", "");

                // A conversation with no name but a one-on-one registrant takes that registrant's
                // full name as its title.
                if (title == null &&
                        conversation.has("one_on_one_registrant_id")) {
                    DataRecord oneOnOneRegistrant = Database.findRecord("registrant", "id",
                            conversation.get("one_on_one_registrant_id", ""));

                    title = oneOnOneRegistrant.get("firstname", "") + " " + oneOnOneRegistrant.get("name", "");
                    // The conversation's own image wins; the registrant's image is used only when
                    // the conversation's is empty.
                    imageUrl = imageUrl.equals("") ? oneOnOneRegistrant.get("imageurl", "") : imageUrl;
                }

                // For organizer messages, the last message text becomes the subtitle when there is
                // no author, and info is replaced by "&nbsp;" plus the translated organizer label.
                if (conversation.get("fromorganizer", "0").equals("1")) {
                    if (null == subTitle) {
                        subTitle = conversation.get("lastmessage");
                    }
                    info = "&nbsp;" + Translations.translate("messaging_label_organizer_info_text");
                }

                // The subtitle is dropped when it repeats the title or is the current user's name,
                // such as author "Ann Lee" in a chat titled "Ann Lee".
                if (title != null && subTitle != null &&
                        (title.equals(subTitle) || subTitle.equals(currentUserName))) {
                    subTitle = null;
                }

                // lastmessagedate is read as seconds, possibly fractional, so "12.5" becomes 12500
                // ms. A zero value, or one that fails to parse, leaves the raw string as the time
                // text.
                if (time != null) {
                    try {
                        double timeInMills = Double.valueOf(time) * 1000;
                        long milliseconds = new Double(timeInMills).longValue();
                        if (milliseconds != 0) {
                            time = DateFormatter.formatDate(milliseconds);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ListItem item = new ListItem(id, title, subTitle, info, time, imageUrl);

                // Defaults to "0", meaning no unread badge.
                String unreadCount = conversation.get("unreadcount", "0");

                String muted = conversation.get("muted", "0");
                // The muted marker badge is added before the unread badge.
                if (muted.equals("1")) {
                    String mutedString = "\uD83D\uDD07";
                    item.addBadge(new ConversationBadge(this.getContext(), mutedString, Color.WHITE, Color.TRANSPARENT));
                }

                // Any value other than exactly "0" gets a badge, so "3" shows a 3-count badge in
                // the translated navigation colours.
                if (!unreadCount.equals("0")) {
                    item.addBadge(new ConversationBadge(this.getContext(),
                            unreadCount,
                            Translations.getColor("navigationColor"),
                            Translations.getColor("navbarColor")));
                }

                conversations.add(item);
            }

            // Both lists are passed so the adapter can style each row from the raw channel at the
            // same position as its item.
            ListItem.ItemAdapter adapter = new ConversationAdapter(activity, conversations, channels);
            adapter.setLayoutResource(R.layout.cell_tcobject_with_right_text);
            setListAdapter(adapter);
        }
    }

    /**
     * Adds per-row styling that the base ListItem adapter cannot derive from ListItem alone, using
     * the raw channel record.
     */
    private class ConversationAdapter extends ListItem.ItemAdapter {
        /**
         * Holds its own reference to the channel rows it was built with, so a later reload does
         * not change the rows this adapter reads.
         */
        List<DataRecord> channels;

        public ConversationAdapter(Context context, List values, List<DataRecord> channels) {
            super(context, values);
            this.channels = channels;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // The position guard skips styling for any row past the end of the channel list.
            if (position < channels.size()) {
                DataRecord item = channels.get(position);
                // Public conversations get a fixed background colour.
                if (item.get("public", "0").equals("1")) {
                    view.setBackgroundColor(Color.parseColor("#e9e9e9"));
                }
                if (item.get("fromorganizer", "0").equals("1")) {
                    final TextView subTitle = (TextView) view.findViewById(R.id.sub2);
                    // The icon is sized from the subtitle's measured height, which is known only
                    // after layout. For example, a 24x32 drawable on a 48px-high line gets a width
                    // of 36. The listener is removed after its first run only on JELLY_BEAN and
                    // newer; on older versions it runs on every layout.
                    subTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.list_icon_info);
                            int h = subTitle.getMeasuredHeight();
                            int w = (h * d.getIntrinsicWidth()) / d.getIntrinsicHeight();
                            d.setBounds(0, 0, w, h);
                            subTitle.setCompoundDrawables(d, null, null, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                subTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
                String imageUrl = item.get("imageurl", "");

                // If there isn't an image, we show a placeholder icon
                if (imageUrl.equals("") &&
                        !item.has("one_on_one_registrant_id")) {
                    view.findViewById(R.id.initial).setVisibility(View.GONE);

                    final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    if (icon != null) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(R.drawable.icon_group);
                    }
                }

                // The content description is the title text, plus ", N" and the translated unread
                // label when the unread count is not "0".
                String unreadCount = item.get("unreadcount", "0");
                if (unreadCount.equals("0")) {
                    view.setContentDescription(((TextView) view.findViewById(R.id.text)).getText());
                } else {
                    view.setContentDescription(((TextView) view.findViewById(R.id.text)).getText() + "," + item.get("unreadcount") + " " + Translations.translate("messaging_label_unread"));
                }
            }

            return view;
        }
    }

    @Override
    public boolean rebuildList() {
        if (fromNotification) {
            // getView() is dereferenced without a check here, so a view must exist.
            if ((channels == null) || (channels.isEmpty())) {
                getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                getView().findViewById(R.id.no_content).setVisibility(View.VISIBLE);

                ImageView image = (ImageView) getView().findViewById(R.id.no_content_img);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));

                TextView text = (TextView) getView().findViewById(R.id.no_content_text);
                text.setText(Translations.translate("messaging_label_empty_inbox_text"));
            } else {
                getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.no_content).setVisibility(View.GONE);

                conversations = new ArrayList<Object>();
                // The context is used here where loadConversations uses the activity.
                DataRecord currentUserRecord = UserSession.getCurrentUser(getContext());
                String currentUserName = currentUserRecord.get("firstname", "") + " " + currentUserRecord.get("name", "");

                for (DataRecord conversation : channels) {
                    String id = conversation.get("id");
                    String title = conversation.get("name");
                    String subTitle = conversation.get("lastmessageauthor");
                    String info = conversation.get("lastmessage");
                    String time = conversation.get("lastmessagedate");
                    String imageUrl = conversation.get("imageurl", "");

                    if (title == null &&
                            conversation.has("one_on_one_registrant_id")) {
                        DataRecord oneOnOneRegistrant = Database.findRecord("registrant", "id",
                                conversation.get("one_on_one_registrant_id", ""));

                        title = oneOnOneRegistrant.get("firstname", "") + " " + oneOnOneRegistrant.get("name", "");
                        imageUrl = imageUrl.equals("") ? oneOnOneRegistrant.get("imageurl", "") : imageUrl;
                    }

                    if (conversation.get("fromorganizer", "0").equals("1")) {
                        if (null == subTitle) {
                            subTitle = conversation.get("lastmessage");
                        }
                        info = "&nbsp;" + Translations.translate("messaging_label_organizer_info_text");
                    }

                    if (title != null && subTitle != null &&
                            (title.equals(subTitle) || subTitle.equals(currentUserName))) {
                        subTitle = null;
                    }

                    if (time != null) {
                        try {
                            double timeInMills = Double.valueOf(time) * 1000;
                            long milliseconds = new Double(timeInMills).longValue();
                            if (milliseconds != 0) {
                                time = DateFormatter.formatDate(milliseconds);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ListItem item = new ListItem(id, title, subTitle, info, time, imageUrl);

                    String unreadCount = conversation.get("unreadcount", "0");

                    String muted = conversation.get("muted", "0");
                    if (muted.equals("1")) {
                        String mutedString = "\uD83D\uDD07";
                        item.addBadge(new ConversationBadge(this.getContext(), mutedString, Color.WHITE, Color.TRANSPARENT));
                    }

                    if (!unreadCount.equals("0")) {
                        item.addBadge(new ConversationBadge(this.getContext(),
                                unreadCount,
                                Translations.getColor("navigationColor"),
                                Translations.getColor("navbarColor")));
                    }

                    conversations.add(item);
                }

                ListItem.ItemAdapter adapter = new ConversationAdapter(this.getContext(), conversations, channels);
                adapter.setLayoutResource(R.layout.cell_tcobject_with_right_text);
                setListAdapter(adapter);
            }
        }

        // Always returns false, whether or not anything was rebuilt.
        return false;
    }

    /**
     * Looks up the loading bar inside the retained root view each time, not a cached reference.
     */
    private View getLoadingBar() {
        // rootView must already be set by onCreateView. The receivers call this only after the view has been
        // created.
        return rootView.findViewById(R.id.loading_bar);
    }
}
