/*
 * Shows one chat conversation and lets the user post to it. Messages come from the local Database,
 * are put in time order with an unread separator inserted, and are shown by the inner
 * MessageAdapter, which picks a cell layout from the sender and the message content. onCreateView
 * wires the views and reads the event's messaging settings, onActivityCreated adds listeners, and
 * onResume reloads, registers the broadcast receivers and marks everything read; onPause
 * unregisters those receivers. The composer sends text through ChatManager or uploads a picked
 * image first, and the options menu handles mute, leave and attachment launchers whose results
 * return with request code 9.
 */
package app.inbox2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.pubnub.api.PubNubException;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.PicturePickerFragment;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.MenuOption;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NotificationUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.Database;
import localization.Translations;
import session.UserSession;
import upload.UploadListener;

/**
 * Screen state lives in these fields: the conversation record is cached and set back to null
 * wherever a fresh read is needed, and messages is the list the adapter indexes into directly.
 */
public class ConversationFragment extends PicturePickerFragment {
    private MessageAdapter adapter;
    /**
     * Cache filled lazily by getConversation; onOptionsItemSelected and onResume set it to null so
     * the next access re-reads the row from the Database.
     */
    private DataRecord conversation;
    /**
     * Filled from the activity intent's "id" extra the first time getConversation runs. onResume
     * also hands it to Integer.parseInt when cancelling notifications, so it has to be numeric
     * there.
     */
    private String conversationId;
    private ImageView cameraButton;
    private ImageView videoCallButton;
    private MenuItem muteItem, attachItem;
    /**
     * Backing list for MessageAdapter, rebuilt in full by reloadMessages; getItemCount and the
     * binders read it by position, so it must be assigned before the adapter is attached.
     */
    private List<DataRecord> messages;
    private RecyclerView messageList;
    private EditText messageInput;
    /**
     * A non-null value means the composer holds a picked picture, and the send button uploads it
     * instead of sending plain text.
     */
    private String imagePath;
    /**
     * Synthetic record marking the first unread message; reloadMessages finds its position with
     * indexOf, which depends on this exact instance being in messages.
     */
    private DataRecord unreadSeparator = null;
    /**
     * Compared with each message's senderid to tell the user's own messages from others'; it stays
     * "" until onResume reads it from UserSession.
     */
    private String registrantId = "";
    /**
     * The messagingsettings row for the current event, loaded in onCreateView; its enablechat and
     * is_video_chat_enabled values drive the composer and the video button.
     */
    DataRecord settings;
    private LinearLayoutManager layoutManager;
    /**
     * Maps a senderid to "firstname name" so group cells do not query the registrant table on
     * every bind. An entry is added only when the registrant has at least one of those names.
     */
    private HashMap<String, String> senderNames = new HashMap<>();

    /**
     * Starts true; onCreateView sets it to false only when settings holds enablechat "0", and
     * leaves it unchanged when the key is absent.
     */
    private boolean chatEnabled = true;

    /**
     * Fired when channel loading begins; it prepares and shows the loading bar if the root view
     * has one.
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
     * Hides the loading bar when channel loading fails, and does not reload the messages.
     */
    private BroadcastReceiver channelsErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
        }
    };

    /**
     * After channels finish loading, the bar is hidden and the list is rebuilt so any newly stored
     * messages appear.
     */
    private BroadcastReceiver channelsCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }

            reloadMessages();
        }
    };

    /**
     * Loads the conversation at most once per cache cycle. When conversationId is still null it is
     * taken from the hosting activity's intent, so this needs an attached activity the first time
     * it runs.
     */
    private DataRecord getConversation() {
        if (conversation == null) {
            if (conversationId == null) {
                conversationId = getActivity().getIntent().getStringExtra("id");
            }

            conversation = Database.getRecord("conversation", "id", conversationId);
        }

        return conversation;
    }

    /**
     * Looked up on each call instead of being stored, because rootView can be reused across
     * onCreateView calls.
     */
    private View getLoadingBar() {
        return rootView.findViewById(R.id.loading_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports a screen view named from the fixed module code "70", "detail" and the
        // conversation id.
        ContentUtils.track(this, ContentUtils.getScreenName("70", "detail", conversationId));
        TranslatedTexts.setHint(rootView, R.id.editText, "inbox_placeholder_message");

        // Each text change re-runs updateSendButton, which fetches the send button again and gives
        // it a new click listener.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Fires when the list's bottom edge moves up, for example from 1800 to 1100 while the soft
        // keyboard opens; 100 ms later it scrolls to the last item. A bottom that stays the same
        // or grows does nothing.
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    messageList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        // The "tap for more" subtitle and the title tap that opens conversation details appear
        // only for private, non-one-on-one conversations with chat enabled. chatEnabled is already
        // settled here because onCreateView runs before this method.
        if (getConversation().getOrDefault("public", "0").equals("0") &&
                !getConversation().has("one_on_one_registrant_id") && chatEnabled) {
            final FragmentActivity activity = getActivity();

            if (activity != null && activity instanceof TCActivity) {
                TCActivity fitActivity = (TCActivity) activity;
                fitActivity.getSupportActionBar().setSubtitle(Translations.translate("inbox_label_tap_for_more"));
                fitActivity.getActionBarTitleView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("id", getConversation().get("id"));
                        Navigator.open(activity, intent, Navigator.CONVERSATION_DETAIL_SCREEN, StringUtils.getConversationTitle(getConversation()));
                    }
                });
            }
        }

        // When replies are not allowed the whole composer is hidden, independent of the
        // chat-enabled setting applied in onCreateView.
        if (getConversation().getOrDefault("allowreply", "1").equals("0")) {
            // Applied after the chat-enabled check in onCreateView, so either condition alone is
            // enough to hide the composer.
            rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
        }

        // The video call icon is tinted with the action bar content colour, replacing the drawable
        // that onCreateView colour-filtered.
        Context context = getContext();
        if (context != null) {
            videoCallButton.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.video_call, Translations.getColor("actionbarContentColor")));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9 is the one openLauncher passes to Navigator.openForResult, so only
        // attachment picks from launcher screens are handled here.
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            handleAttachedPath(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards a picked item's "path" extra to ChatManager as an attachment for this conversation;
     * results without that extra are ignored. The cast requires the host to be a TCActivity.
     */
    private void handleAttachedPath(Intent data) {
        FragmentActivity activity = getActivity();
        if (activity != null && data.hasExtra("path")) {
            ChatManager.sendAttachment((TCActivity) activity, conversationId, data.getStringExtra("path"));
        }
    }

    /**
     * Menu item ids are fixed: 1 is mute/unmute, 2 is leave and 3 is attach, and
     * onOptionsItemSelected branches on these numbers. The mute title reflects the stored muted
     * flag at the moment the menu is built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getConversation().getOrDefault("muted", "0").equals("1")) {
            muteItem = menu.add(0, 1, 0, Translations.translate("inbox_label_unmute"));
        } else {
            muteItem = menu.add(0, 1, 0, Translations.translate("inbox_label_mute"));
        }
        muteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Leave is offered only for group conversations not created by the organizer. The
        // getConversation call earlier in the condition loads the cached field before conversation
        // is tested for null.
        if (!getConversation().has("one_on_one_registrant_id") && conversation != null && conversation.getOrDefault("fromorganizer", "0").equals("0")) {
            MenuItem leave = menu.add(0, 2, 0, Translations.translate("inbox_label_leave"));
            leave.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            if (!chatEnabled) {
                leave.setVisible(false);
            }
        }

        // With chat disabled, mute and leave stay in the menu but are hidden.
        if (!chatEnabled) {
            muteItem.setVisible(false);
        }

        // The attach item has an empty title and only an icon, and is always shown in the action
        // bar.
        attachItem = menu.add(0, 3, 0, "");
        attachItem.setIcon(R.drawable.ic_attachment_white);
        attachItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Opening from TimelineFragment hides the attach item. If FROM holds any other value, the
        // item keeps its default visibility.
        if (getActivity().getIntent().hasExtra("FROM")) {
            if (getActivity().getIntent().getStringExtra("FROM").equalsIgnoreCase("TimelineFragment"))
                attachItem.setVisible(false);
        } else
            attachItem.setVisible(true);
    }

    /**
     * A rootView kept from an earlier call is detached from its old parent and reused instead of
     * being inflated again, and viewReused records that. All view references are fetched again
     * after this either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recyclerview, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        messageInput = (EditText) rootView.findViewById(R.id.editText);

        videoCallButton = (ImageView) rootView.findViewById(R.id.iv_video_call);
        videoCallButton.setColorFilter(Translations.getColor("buttonBackgroundColor"));

        int navColor = Translations.getColor("navbarColor");
        int navContentColor = Translations.getColor("navigationColor");

        cameraButton = (ImageView) rootView.findViewById(R.id.iv_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openCamera();
            }
        });


        // Vertical linear layout with no reverse or stack-from-end, so index 0 is the oldest
        // message at the top.
        messageList = (RecyclerView) rootView.findViewById(R.id.messages);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setLayoutManager(layoutManager);

        // Reads the messaging settings for the event in the current session. The code below calls
        // has, get and getOrDefault on the result without a null check.
        settings = Database.getRecord("messagingsettings", "eventid", EventSession.getInstance().getEventId());

        videoCallButton.setContentDescription(Translations.translate("messaging_action_add_attachment"));
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVideoCall();
            }
        });

        // enablechat "0" (compared ignoring case) hides the whole composer and disables chat. Any
        // other value enables it, and a missing key leaves chatEnabled as it was.
        if (settings.has("enablechat")) {
            if (settings.get("enablechat").equalsIgnoreCase("0")) {
                rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
                chatEnabled = false;
            } else {
                chatEnabled = true;
            }
        }


        // This sets only the starting visibility. updateVideoCallButton in onResume,
        // showImagePreview and the TimelineFragment case can change it later.
        if (settings.getOrDefault("is_video_chat_enabled", "0").equals("1")) {
            videoCallButton.setVisibility(View.VISIBLE);
        } else {
            videoCallButton.setVisibility(View.GONE);
        }

        // Public conversations get no options menu at all, so mute, leave and attach are
        // unavailable there.
        setHasOptionsMenu(!getConversation().getOrDefault("public", "0").equals("1"));

        return rootView;
    }

    /**
     * Counts the other participants whose registrant external_id contains "etouches_", and only
     * does so when the current user's own external id contains it and video chat is enabled.
     * Example: with the user and two others, one of them matching, the count is 1 and the button
     * shows; with no match it is hidden.
     */
    private void updateVideoCallButton() {
        List<DataRecord> participants = Database.getRecords("conversationparticipant", "conversationid", getConversation().get("id"));

        int eTouchesCount = 0;

        if (UserSession.getExternalId(getActivity()).contains("etouches_")) {
            if (settings.getOrDefault("is_video_chat_enabled", "0").equals("1")) {
                for (DataRecord participant : participants) {
                    if (!participant.getOrDefault("registrantid", "").equals(registrantId)) {
                        DataRecord record = Database.getRecord("registrant", "id", participant.get("registrantid"));
                        if (record.getOrDefault("external_id", "").contains("etouches_")) {
                            eTouchesCount++;
                        }
                    }
                }
            }
        }

        // The count never drops below zero, so one of these two branches always runs.
        if (eTouchesCount > 0) {
            videoCallButton.setVisibility(View.VISIBLE);
        } else if (eTouchesCount == 0) {
            videoCallButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the video call address from launcher "101" of the current event. Example:
     * ".../messaging/home?a=1" becomes ".../network/home/videochat?a=1", while
     * ".../messaging/home" becomes ".../network/home/videochat". String.replace changes every "?"
     * it finds, not only the first.
     */
    private void startVideoCall() {
        String mobileURL = FeatureFlags.getLauncher("101", EventSession.getInstance().getEventId()).getOrDefault("mobileurl", "");
        mobileURL = mobileURL.replace("/messaging/", "/network/");
        if (mobileURL.contains("?")) {
            mobileURL = mobileURL.replace("?", "/videochat?");
        } else {
            mobileURL += "/videochat";
        }

        // Recipients are all participant rows of this conversation except the current user, each
        // sent as an object with recipientId and recipientName.
        List<DataRecord> participants = Database.getRecords("conversationparticipant", "conversationid", getConversation().get("id"));

        JSONArray recipientsJSONArray = new JSONArray();
        for (DataRecord participant : participants) {
            // The current user is left out of the recipients; each recipient id has its
            // "melvovio_" and "etouches_" prefixes removed, while senderId keeps its prefix.
            if (!participant.getOrDefault("registrantid", "").equals(registrantId)) {
                DataRecord recipient = Database.getRecord("registrant", "id", participant.get("registrantid"));
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("recipientId", recipient.getOrDefault("external_id", "").replace("melvovio_", "").replace("etouches_", ""));
                    jsonObject.put("recipientName", StringUtils.joinNames(recipient.get("firstname"), recipient.get("name")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                recipientsJSONArray.put(jsonObject);
            }
        }

        // The sender id is the raw external_id, without the prefix stripping applied to
        // recipients.
        DataRecord selfRegistrant = UserSession.getRegistrant(getContext());
        String senderId = selfRegistrant.getOrDefault("external_id", "");
        String senderName = StringUtils.joinNames(selfRegistrant.get("firstname"), selfRegistrant.get("name"));

        String platform = "android";
        // "0" marks a one-on-one conversation and "1" any other. A missing name falls back to the
        // literal "NAME NOT SET".
        String isGroupCall = getConversation().has("one_on_one_registrant_id") ? "0" : "1";
        String groupName = getConversation().getOrDefault("name", "NAME NOT SET");
        String reqCall = "1";
        String conversationID = getConversation().get("id");

        // Uri.Builder encodes each value, so the JSON recipients array travels as a single encoded
        // query parameter. The keys are sent exactly as spelled here.
        Uri videoCallUrl = Uri.parse(mobileURL).buildUpon()
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("isGroupCall", isGroupCall)
                .appendQueryParameter("groupName", groupName)
                .appendQueryParameter("reqCall", reqCall)
                .appendQueryParameter("converstionId", conversationID)
                .appendQueryParameter("senderId", senderId)
                .appendQueryParameter("senderName", senderName)
                .appendQueryParameter("recipients", recipientsJSONArray.toString())
                .build();

        // Video call state is marked active and tied to this conversation before the call view
        // opens. The web view loads the address even when the host is not a TCActivity.
        final FragmentActivity activity = getActivity();
        if (activity instanceof TCActivity) {
            TCApplication.getInstance().getVideoCallState().setActive(true);
            TCApplication.getInstance().getVideoCallState().setConversationId(getConversation().get("id"));
            ((TCActivity) activity).openVideoCall();
        }

        TCApplication.getInstance().getVideoCallWebView().loadUrl(videoCallUrl.toString());
    }

    /**
     * Clearing activeConversationId tells ChatManager this conversation is no longer on screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        ChatManager.activeConversationId = null;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // These unregister the four receivers registered in onResume, so each resume/pause pair
            // leaves no receiver behind.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsStartedReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsErrorReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsCompletedReceiver);
        }
    }

    /**
     * Ids match those assigned in onCreateOptionsMenu. Every branch also falls through to the
     * superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 1) {
            // Mute/Unmute
            DataRecord conversation = getConversation();
            ContentValues cv = new ContentValues();

            // Toggles the stored flag. Example: muted "1" is written as "0", the cache is cleared,
            // and updateMuteTitle then reads "0" and shows the mute label.
            if (conversation.getOrDefault("muted", "0").equals("1")) {
                cv.put("muted", "0");
            } else {
                cv.put("muted", "1");
            }

            Database.update("conversation", cv, "id = '" + conversation.get("id") + "'");

            this.conversation = null;
            updateMuteTitle();
        } else if (menuItem.getItemId() == 2) {
            // Leaving first unsubscribes the conversation's PubNub channel and removes its push
            // registration, then calls the server. Local rows are deleted only when the server
            // response has an id.
            final Context context = getContext();
            if (context != null) {
                String pubnubChannelId = getConversation().get("pubnubchannelid");

                final FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    List<String> channels = new ArrayList<>();
                    channels.add(pubnubChannelId);

                    TCApplication.getPubNub().unsubscribe().channels(channels).execute();

                    try {
                        // sync() runs the push removal on the calling thread, and a
                        // PubNubException there is only logged, so the leave request is still
                        // sent.
                        TCApplication.getPubNub().removePushNotificationsFromChannels().channels(channels).sync();
                    } catch (PubNubException e) {
                        e.printStackTrace();
                    }
                }

                new ApiRequest(context, "conversation/leave").addParam("id", getConversation().get("id"))
                        .addParam("eventid", EventSession.getInstance().getEventId())
                        .setProgressDialog(progressDialog).setCallback(new ApiRequest.Callback() {
                    @Override
                    protected void onSuccess(JSONObject responseObject) throws JSONException {
                        super.onSuccess(responseObject);

                        if (responseObject.has("id")) {
                            String conversationId = responseObject.getString("id");
                            // The conversation row, its participants and its messages are deleted
                            // by the id the server returned, and then the screen closes.
                            Database.delete("conversation", "id = ?", new String[]{conversationId});
                            Database.delete("conversationparticipant", "conversationid = ?", new String[]{conversationId});
                            Database.delete("conversationmessage", "conversationid = ?", new String[]{conversationId});

                            Navigator.goBack(ConversationFragment.this);
                        }
                    }
                }).execute();
            }
        } else if (menuItem.getItemId() == 3) {
            showLaunchersMenu();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A null bitmap passes straight through. Otherwise ImageLoader.saveScaled writes the scaled
     * image to the file and its result is returned.
     */
    private static Bitmap saveBitmap(Bitmap b, File file) throws Exception {
        if (b == null) {
            return b;
        }

        return ImageLoader.saveScaled(b, file.getAbsolutePath());

    }

    /**
     * Only dismisses a showing progress dialog. The picked path stays in imagePath.
     */
    private void onImageError(Throwable t) throws Exception {


        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
    }

    /**
     * A non-null bitmap becomes the composer preview, and the progress dialog is dismissed either
     * way.
     */
    private void onImageReady(Bitmap b) throws Exception {
        if (b != null) {
            showImagePreview(b);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onPictureSelected(File file, final Bitmap b) {

        // imagePath is set before the bitmap is saved, so a send pressed during the save already
        // takes the upload path.
        imagePath = file.getAbsolutePath();


        // Save the bitmap off the main thread, then show the preview on the main thread
        Observable.fromCallable(() -> ConversationFragment.saveBitmap(b, file))
                .subscribeOn(Schedulers.io())

                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(t -> onImageError(t))
                .subscribe(b2 -> onImageReady(b2));


    }

    /**
     * Resets the composer after a send: empties the text, drops the picked image and hides the
     * preview.
     */
    private void clearComposer() {
        messageInput.setText("");
        imagePath = null;

        ImageView imgPreview = (ImageView) rootView.findViewById(R.id.img_preview);
        imgPreview.setImageDrawable(null);
        imgPreview.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list through reloadMessages and then jumps to the end of the list without
     * animation. Callers are the message broadcast and the notification path in onResume.
     */
    private void loadMessages() {
        String query = "SELECT * FROM conversationmessage WHERE isdeleted = '0' AND conversationid = '" + getConversation().get("id") + "' GROUP BY timestamp ORDER BY timestamp";
        messages = Database.rawQuery(query);
        reloadMessages();

        if (messageList != null && adapter != null) {
            messageList.scrollToPosition(adapter.getItemCount());
        }
    }

    /**
     * The first call creates the adapter and attaches it. Later calls only notify, because the
     * adapter reads the current messages list through the fragment.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter();

            messageList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the launcher by its numeric id turned into a string, and does nothing if no row has
     * an id. Module type "107" goes to the event launcher screen with the event id added. Both
     * routes use request code 9, which onActivityResult handles.
     */
    private void openLauncher(int id) {
        final DataRecord dataRecord = Database.getRecord("launchers", "id", id + "");

        if (dataRecord.has("id")) {
            Intent intent = new Intent();
            intent.putExtra("launcherid", dataRecord.get("id"));
            intent.putExtra("isPreviousScreenChat", true);

            final FragmentActivity activity = getActivity();
            if (dataRecord.getOrDefault("moduletypeid", "").equals("107")) {
                if (activity != null) {
                    intent.putExtra("eventid", EventSession.getInstance().getEventId());
                    Navigator.openForResult(activity, intent, Navigator.EVENT_LAUNCHER_SCREEN, dataRecord.get("title"), 9);
                }
            } else {
                if (activity != null) {
                    Navigator.openForResult(activity, intent, Navigator.LAUNCHER_SCREEN, dataRecord.get("title"), 9);
                }
            }
        }
    }

    /**
     * Checks six attachable module types for the current event. Types without a content id, or
     * whose launcher row is missing, are left out, so the list may have fewer than six entries or
     * none. Launcher ids must parse as integers.
     */
    private void showLaunchersMenu() {
        List<MenuOption> menuItems = new ArrayList<>();

        String[] moduleTypes = new String[]{FeatureFlags.FIRST_ATTACHABLE_MODULE, FeatureFlags.SECOND_ATTACHABLE_MODULE, FeatureFlags.THIRD_ATTACHABLE_MODULE, FeatureFlags.FOURTH_ATTACHABLE_MODULE, FeatureFlags.FIFTH_ATTACHABLE_MODULE, FeatureFlags.SIXTH_ATTACHABLE_MODULE};
        String eventId = EventSession.getInstance().getEventId();
        for (String moduleType : moduleTypes) {
            String launcherId = FeatureFlags.getContentId(moduleType, eventId);
            if (!launcherId.equals("")) {
                DataRecord dataRecord = Database.getRecord("launchers", "id", launcherId);

                if (dataRecord.has("id")) {
                    menuItems.add(new MenuOption(Integer.parseInt(dataRecord.get("id")), dataRecord.get("title")));
                }
            }
        }

        AlertDialogs.showList(getContext(), menuItems, new AlertDialogs.ItemSelectedListener() {
            @Override
            public void onItemSelected(int id, String title) {
                openLauncher(id);
            }
        });
    }

    /**
     * Context guard: setupSendButton is skipped while the fragment is detached.
     */
    private void updateSendButton() {
        Context context = getContext();
        if (context != null) {
            setupSendButton(context);
        }
    }

    /**
     * Messages are sorted by "timestamp +0". In SQLite adding 0 makes a text value compare as a
     * number, so "99" sorts before "100" instead of after it.
     */
    private void reloadMessages() {
        List<DataRecord> msgs = Database.getRecordsOrdered("conversationmessage", "isdeleted = '0' AND conversationid ", getConversation().get("id"), "timestamp +0");
        messages = new ArrayList<>();
        unreadSeparator = null;
        // Example: read flags 1, 1, 0, 0 give the list m1, m2, separator, m3, m4, and the list
        // scrolls to the separator at index 2.
        for (DataRecord message : msgs) {
            // Only the first unread message gets a separator; each reload places it anew, so
            // indexOf below always finds it.
            if (unreadSeparator == null && message.getOrDefault("read", "0").equals("0")) {
                unreadSeparator = new DataRecord();
                unreadSeparator.values.put("type", "unread_separator");
                messages.add(unreadSeparator);
            }

            messages.add(message);
        }

        // The list is empty only when the conversation has no undeleted messages, because a
        // separator is added only together with a message.
        if (messages.size() == 0) {
            messageList.setVisibility(View.GONE);
            rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.no_content_img)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));
            ((TextView) rootView.findViewById(R.id.no_content_text)).setText(Translations.translate("messaging_label_empty_inbox_text"));
        } else {
            messageList.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);

            setupAdapter();

            // With nothing unread, the list scrolls to the newest item.
            if (unreadSeparator == null) {
                messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
            } else {
                messageList.smoothScrollToPosition(messages.indexOf(unreadSeparator));
            }

            // The input field is looked up again because onCreateView may have reused rootView.
            messageInput = (EditText) rootView.findViewById(R.id.editText);

            // The options menu is requested again each time the list is non-empty, using the same
            // public check as onCreateView.
            setHasOptionsMenu(!getConversation().getOrDefault("public", "0").equals("1"));
        }
    }

    /**
     * Titles come from the stored muted flag, so the cache must be cleared before this runs after
     * a toggle. The method relies on muteItem set in onCreateOptionsMenu.
     */
    private void updateMuteTitle() {
        if (getConversation().getOrDefault("muted", "0").equals("1")) {
            muteItem.setTitle(Translations.translate("inbox_label_unmute"));
        } else {
            muteItem.setTitle(Translations.translate("inbox_label_mute"));
        }
    }

    /**
     * Each call replaces the send button's click listener. The message text is read when the
     * button is tapped, not when the listener is set.
     */
    private void setupSendButton(Context context) {
        if (context != null) {
            ImageView sendButton = (ImageView) rootView.findViewById(R.id.iv_send);
            sendButton.setContentDescription(Translations.translate("messaging_action_send"));
            sendButton.setColorFilter(Translations.getColor("buttonBackgroundColor"));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof TCActivity) {
                        String message = messageInput.getText().toString();
                        // Without an image, empty text sends nothing. With an image, the text goes
                        // along as its caption, even when empty.
                        if (imagePath == null) {
                            if (!TextUtils.isEmpty(message)) {
                                ChatManager.sendMessage((TCActivity) activity, conversationId, message);
                                clearComposer();
                            }
                        } else {
                            if (progressDialog != null) {
                                progressDialog.show();
                            }

                            // The composer is cleared only on upload success, so after an error
                            // the text and image stay in place for a retry and the error is shown
                            // as a toast.
                            ApiClient.uploadImage(activity.getApplicationContext(), imagePath, new UploadListener() {
                                @Override
                                public void onStart() {
                                    // Start
                                    if (progressDialog != null && !progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                }

                                @Override
                                public void onSuccess(String imageUrl) {
                                    // Success
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    ChatManager.sendImageMessage((TCActivity) activity, conversationId, imageUrl, message);
                                    clearComposer();
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    // Error
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    Context context = getContext();
                                    if (context != null) {
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The video call button is hidden while a preview is shown, and clearComposer does not show it
     * again.
     */
    private void showImagePreview(Bitmap imageBitmap) {
        ImageView imgPreview = (ImageView) rootView.findViewById(R.id.img_preview);
        imgPreview.setImageBitmap(imageBitmap);
        imgPreview.setVisibility(View.VISIBLE);
        videoCallButton.setVisibility(View.GONE);


        setupSendButton(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            // Messages are rebuilt before the receivers are registered, so nothing that arrived
            // while paused is missed.
            reloadMessages();

            // Channel loading events
            ChatManager.registerReceiver(context, "TC.PUBNUB.loading_channels_started", channelsStartedReceiver);
            ChatManager.registerReceiver(context, "TC.PUBNUB.loading_channels_error", channelsErrorReceiver);
            ChatManager.registerReceiver(context, "TC.PUBNUB.loading_channels_completed", channelsCompletedReceiver);

            // Message received
            ChatManager.registerReceiver(context, "TC.PUBNUB.message_received", messageReceiver);

            registrantId = UserSession.getRegistrantId(context);

            updateVideoCallButton();
        }

        // ChatManager.activeConversationId marks this conversation as on screen until onPause
        // clears it. Cancelling its notification parses conversationId as an int.
        ChatManager.activeConversationId = conversationId;
        if (!StringUtils.isEmpty(ChatManager.activeConversationId)) {
            NotificationUtils.cancelConversation(getActivity(), Integer.parseInt(conversationId));
        }

        updateSendButton();

        // Marks the messages read after the reload above, so this visit's list still shows the
        // separator where unread messages began.
        markConversationRead();

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof TCActivity) {
            ChatManager.onConversationShown(activity);

            // The cached record is dropped so the title is taken from the current row.
            conversation = null;

            TCActivity fitActivity = (TCActivity) activity;

            ActionBar actionBar = fitActivity.getSupportActionBar();

            if (!StringUtils.isEmpty(StringUtils.getConversationTitle(getConversation()))) {
                actionBar.setTitle(StringUtils.getConversationTitle(getConversation()));
            }

            // Opened from TimelineFragment, the screen hides the video button and drops the
            // subtitle and title tap set in onActivityCreated.
            if (getActivity().getIntent().hasExtra("FROM"))
                if (getActivity().getIntent().getStringExtra("FROM").equalsIgnoreCase("TimelineFragment")) {
                    videoCallButton.setVisibility(View.GONE);
                    actionBar.setSubtitle(null);
                    fitActivity.getActionBarTitleView().setOnClickListener(null);
                }

            // Handle notification
            Bundle arguments = getArguments();
            // A notification launch reloads the messages and then places the end of the list 5
            // pixels from the top edge.
            if (arguments.getBoolean("fromNotification", false)) {
                loadMessages();

                // Scroll down
                if (layoutManager != null && adapter != null) {
                    layoutManager.scrollToPositionWithOffset(adapter.getItemCount(), 5);
                }
            }
        }
    }

    /**
     * Sets read to "1" on every message of the conversation, already-read ones included.
     * Database.update returns the number of affected rows, so unreadcount is reset to "0" whenever
     * the conversation has any messages.
     */
    private void markConversationRead() {
        ContentValues values = new ContentValues();
        values.put("read", "1");
        if (Database.update("conversationmessage", values, "conversationid = '" + getConversation().get("id") + "'") > 0) {
            ContentValues conversationValues = new ContentValues();
            conversationValues.put("unreadcount", "0");
            Database.update("conversation", conversationValues, "id = '" + getConversation().get("id") + "'");
        }
    }

    /**
     * Reloads only for broadcasts whose conversationid equals this screen's id; messages for other
     * conversations are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("conversationid")) {
                if (intent.getStringExtra("conversationid").equals(conversationId)) {
                    loadMessages();
                }
            }

        }
    };

    /**
     * Turns each entry of messages into a ChatMessageView cell. getItemViewType picks a numeric
     * type, onCreateViewHolder maps the type to a layout, and onBindViewHolder fills and colours
     * the cell.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        /**
         * The holder subclasses add no members; all of them expose the same messageView.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {
            public ChatMessageView messageView;

            public MessageViewHolder(ChatMessageView v) {
                super(v);

                messageView = v;
            }
        }

        public class SeparatorViewHolder extends MessageViewHolder {
            public SeparatorViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class SelfImageViewHolder extends MessageViewHolder {
            public SelfImageViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class ImageViewHolder extends MessageViewHolder {
            public ImageViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class FullImageViewHolder extends MessageViewHolder {
            public FullImageViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class LinkedViewHolder extends MessageViewHolder {
            public LinkedViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class TextViewHolder extends MessageViewHolder {
            public TextViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        /**
         * Type to layout: 0, 1 and 2 are own text, image and linked cells; 3, 4, 5 and 11 are
         * one-on-one or no-sender text, image, linked and full image; 6, 7 and 8 are group text,
         * image and linked; 10 is the unread separator and 12 a status line. Any other number
         * falls back to the plain text cell.
         */
        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_self, parent, false);
                return new SeparatorViewHolder(v);
            } else if (viewType == 1) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image_self, parent, false);
                return new SelfImageViewHolder(v);
            } else if (viewType == 2) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked_self, parent, false);
                return new LinkedViewHolder(v);
            } else if (viewType == 3) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message, parent, false);
                return new TextViewHolder(v);
            } else if (viewType == 4) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image, parent, false);
                return new ImageViewHolder(v);
            } else if (viewType == 11) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_full_image, parent, false);
                return new FullImageViewHolder(v);
            } else if (viewType == 5) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked, parent, false);
                return new LinkedViewHolder(v);
            } else if (viewType == 6) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_group, parent, false);
                return new ImageViewHolder(v);
            } else if (viewType == 7) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image_group, parent, false);
                return new ImageViewHolder(v);
            } else if (viewType == 8) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked_group, parent, false);
                return new LinkedViewHolder(v);
            } else if (viewType == 10) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_unread_separator, parent, false);
                return new SeparatorViewHolder(v);
            } else if (viewType == 12) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_status, parent, false);
                return new StatusViewHolder(v);
            }

            ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message, parent, false);
            return new TextViewHolder(v);
        }

        /**
         * The type parameter is used as the position in messages.
         */
        @Override
        public void onBindViewHolder(MessageViewHolder holder, int type) {
            DataRecord record = messages.get(type);

            // The separator cell shows the translated unread label, with its text and both stripes
            // in the navbar colour.
            if (holder.getItemViewType() == 10) {
                holder.messageView.setText(Translations.translate("messaging_label_unread"));

                ((TextView) holder.messageView.findViewById(R.id.text)).setTextColor(Translations.getColor("navbarColor"));
                holder.messageView.findViewById(R.id.left_stripe).setBackgroundColor(Translations.getColor("navbarColor"));
                holder.messageView.findViewById(R.id.right_stripe).setBackgroundColor(Translations.getColor("navbarColor"));
            } else {
                holder.messageView.setText(record.get("messagebody"));

                holder.messageView.setTime(record.get("timestamp"));

                // Only type 11 asks setImage for full-size display.
                boolean isImageFull = holder.getItemViewType() == 11;
                holder.messageView.setImage(record.get("imageurl"), isImageFull);

                View shouldGetBack = holder.messageView.findViewById(R.id.should_get_bg);

                // Every type other than 0, 1, 2 and 10 ends up here, including status cells.
                if (holder.getItemViewType() != 0 && holder.getItemViewType() != 1 && holder.getItemViewType() != 2) {
                    if (holder.getItemViewType() == 5 || holder.getItemViewType() == 8) {
                        holder.messageView.setLinkedContent(getActivity(), record.get("messagebody"), record.get("messagepayload"), false);
                        holder.messageView.setLinkTextColor(Translations.getColor("navigationColor"));
                    }

                    // Example: senderid "42" missing from the cache with a registrant named "Ann"
                    // "Lee" is stored as "Ann Lee". A registrant with neither name shows the
                    // message's own name field and is not cached, so the lookup repeats on each
                    // bind.
                    if (holder.getItemViewType() == 6 || holder.getItemViewType() == 7 || holder.getItemViewType() == 8) {

                        String senderId = record.get("senderid");

                        String sender = "";
                        if (senderNames.containsKey(senderId)) {
                            sender = senderNames.get(senderId);
                        } else {
                            DataRecord dataRecord = Database.getRecord("registrant", "id", senderId);

                            if (TextUtils.isEmpty(dataRecord.get("firstname")) && TextUtils.isEmpty(dataRecord.get("name"))) {
                                sender = record.get("name");
                            } else {
                                senderNames.put(senderId, dataRecord.get("firstname") + " " + dataRecord.get("name"));
                                sender = senderNames.get(senderId);
                            }
                        }

                        holder.messageView.setSender(sender);
                    }

                    // In public conversations the first child is stretched to full width with its
                    // right margin set equal to its left one. The check reads the conversation
                    // field directly rather than through getConversation.
                    if (conversation.getOrDefault("public", "0").equals("1") && holder.messageView.getChildCount() > 0) {
                        View child = holder.messageView.getChildAt(0);
                        if (child != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                            params.rightMargin = params.leftMargin;
                            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                            child.setLayoutParams(params);
                        }
                    }
                } else {
                    // Own bubbles are tinted with the navbar colour: types 0 and 2 use the text
                    // background, type 1 the image one.
                    if (shouldGetBack != null) {
                        if (holder.getItemViewType() == 0 || holder.getItemViewType() == 2) {
                            Drawable d = getContext().getResources().getDrawable(R.drawable.msg_text_self_bg);
                            d.setColorFilter(Translations.getColor("navbarColor"), PorterDuff.Mode.SRC_IN);

                            shouldGetBack.setBackgroundDrawable(d);
                        } else if (holder.getItemViewType() == 1) {
                            Drawable d = getContext().getResources().getDrawable(R.drawable.msg_background_with_image);
                            d.setColorFilter(Translations.getColor("navbarColor"), PorterDuff.Mode.SRC_IN);

                            shouldGetBack.setBackgroundDrawable(d);
                        }
                    }

                    // Own linked messages use blue links. The other own types colour text, links
                    // and time with the navigation colour.
                    if (holder.getItemViewType() == 2) {
                        holder.messageView.setLinkedContent(getActivity(), record.get("messagebody"), record.get("messagepayload"), true);
                        holder.messageView.setLinkTextColor(Color.BLUE);
                    } else {
                        ((TextView) holder.messageView.findViewById(R.id.text)).setTextColor(Translations.getColor("navigationColor"));
                        ((TextView) holder.messageView.findViewById(R.id.text)).setLinkTextColor(Translations.getColor("navigationColor"));
                        ((TextView) holder.messageView.findViewById(R.id.timestamp)).setTextColor(Translations.getColor("navigationColor"));
                    }


                }
            }

            // Image cells of types 1, 4, 7 and 11 open the Gallery with that message's image URL.
            // Other types get no click listener here.
            if (holder.getItemViewType() == 4 || holder.getItemViewType() == 7 || holder.getItemViewType() == 1 || holder.getItemViewType() == 11) {
                holder.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Gallery.class);
                        intent.putExtra("urls", record.getOrDefault("imageurl", ""));
                        intent.putExtra("showClose", true);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * The checks run in a fixed order: separator, call status, own message, group message,
         * then the rest. Example: in a group conversation a message from senderid "42" that has an
         * imageurl returns 7; the same message in a one-on-one conversation returns 4, or 11 when
         * the conversation is from the organizer.
         */
        @Override
        public int getItemViewType(int index) {
            DataRecord record = messages.get(index);

            if (record.getOrDefault("type", "").equals("unread_separator")) {
                return 10;
            } else if (record.getOrDefault("isvideocallstatusmsg", "0").equals("1")) {
                return 12;
            } else {
                String senderId = record.get("senderid");

                // A message counts as "from me" only when senderid equals registrantId, which is
                // set in onResume; before that registrantId is "" and every message is classed as
                // someone else's.
                if (senderId != null && senderId.equals(registrantId)) { // From me
                    if (record.has("imageurl")) {
                        return 1;
                    } else if (record.has("messagepayload")) {
                        return 2;
                    }

                    return 0;
                } else if (!record.getOrDefault("senderid", "0").equals("0") && !getConversation().has("one_on_one_registrant_id")) {
                    // From someone else
                    if (record.has("imageurl")) {
                        return 7;
                    } else if (record.has("messagepayload")) {
                        return 8;
                    }

                    return 6;
                } else {
                    if (record.has("imageurl")) {
                        // This reads the cached field directly, so a null cache gives type 4
                        // instead of 11.
                        if (conversation != null) {
                            if (conversation.getOrDefault("fromorganizer", "0").equals("1")) {
                                return 11;
                            }
                        }

                        return 4;
                    } else if (record.has("messagepayload")) {
                        return 5;
                    }

                    return 3;
                }
            }
        }

        /**
         * Holder for status lines, type 12.
         */
        public class StatusViewHolder extends MessageViewHolder {
            public StatusViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        /**
         * Counts separator entries as well. Only reloadMessages attaches the adapter, and it
         * assigns messages first.
         */
        @Override
        public int getItemCount() {
            return messages.size();
        }

    }


}
