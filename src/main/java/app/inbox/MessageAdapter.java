/*
 * Adapts a list of Message objects to inbox rows. setMessages replaces the list, and
 * notifyDataChanged must follow before the new rows appear. Each bound row gets a click listener
 * that marks the message read in the local store at once, then at the backend on a separate
 * thread. The listener then redraws the row as read and opens the message detail.
 */
package app.inbox;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Navigator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import localization.Translations;
import model.Message;

/**
 * The inbox's rows; a tap marks the message read, here and at the backend, and opens it.
 */
class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    private final Activity activity;
    /**
     * The list starts empty, so the adapter reports zero items until setMessages is called.
     */
    private List<Message> messages = new ArrayList<>();

    MessageAdapter(Activity activity) {
        this.activity = activity;
    }

    void setMessages(List<Message> messages) {
        // The adapter keeps the caller's list itself rather than a copy.
        this.messages = messages;
    }

    void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final Message message = messages.get(position);
        // Each row is bound with the configured "navbarColor".
        holder.bind(message, Translations.getColor("navbarColor"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markRead(message);
                holder.showAsRead();
                // When the message has no title, the translated "inbox_title_detail" is used as
                // the screen title.
                Navigator.open(activity, MessageDetailFragment.newIntentFor(activity, message), MessageDetailFragment.class.getName(),
                        message.hasTitle() ? message.getTitle() : Translations.get("inbox_title_detail"));
            }
        });
    }

    private static void markRead(final Message message) {
        // The local update runs on the tapping (UI) thread. Only the backend call runs on a new
        // thread, so the tap does not wait on the network.
        MessageQueries.markMessageRead(message.getConversationId(), message.getSenderId(), message.getTimestampKey());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("conversationid", String.valueOf(message.getConversationId())));
                params.add(new BasicNameValuePair("senderid", String.valueOf(message.getSenderId())));
                params.add(new BasicNameValuePair("timestamp", message.getTimestampKey()));
                // The request's outcome is not checked, so the local read mark stays even if this
                // call fails.
                ApiClient.request("message/read", params, true);
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
