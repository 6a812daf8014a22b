/*
 * Shows one inbox message on its own screen, with body text, a timestamp and, when the message has
 * one, an image. Arguments that carry "text" or "id" are filled at once from the "messages" table.
 * Otherwise the conversation, sender and timestamp keys packed by newIntent are looked up in a
 * background task named "load_from_db", and onPostExecute binds the result to the views. That task
 * name must match in onViewCreated, doInBackground and onPostExecute, or nothing is bound.
 */
package app.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;

import database.Database;
import localization.Translations;
import model.Message;

public class MessageDetailFragment extends BaseFragment implements BackgroundTaskUtil.Callback {

    /**
     * Packs the three keys that doInBackground reads back with getInt and getString, so the extra
     * names must match on both sides.
     */
    public static Intent newIntent(Context context, int conv_id, int senderId, String messageTimestamp) {
        Intent intent = new Intent(context, MessageDetailFragment.class);

        intent.putExtra("conv_id", conv_id);
        intent.putExtra("sender_id", senderId);
        intent.putExtra("message_timestamp", messageTimestamp);

        return intent;
    }

    public static Intent newIntentFor(Context context, Message message) {
        return newIntent(context, message.getConversationId(), message.getSenderId(), message.getTimestampKey());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        // Inflated with no parent, so the layout root's own layout params are not resolved against
        // a container.
        rootView = inflater.inflate(R.layout.layout_aventri_detail, null, false);

        // Background derived from the nav bar color.
        rootView.setBackgroundColor(
                AlertDialogs.withAlpha(Translations.getColor("navbarColor"), 5)
        );

        TextView bodyText = rootView.findViewById(R.id.textView);
        bodyText.setTextColor(Translations.getColor("textcolor"));

        TextView timestampText = rootView.findViewById(R.id.timestamp);
        timestampText.setTextColor(Translations.getColor("textcolor"));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The older message list (app.messages) hands a push's text or a messages row's id.
        Bundle arguments = getArguments();
        // Either key selects this synchronous path, and the return below skips the background
        // load. The body is the "text" argument when present. Otherwise it is the row's title and
        // description separated by a blank line, so "Hi" and "Body" give "Hi\n\nBody".
        if (arguments.containsKey("text") || arguments.containsKey("id")) {
            DataRecord message = Database.getFirst("messages", "id", arguments.getString("id"));
            rootView.findViewById(R.id.image).setVisibility(View.GONE);
            ViewUtils.setTextById(R.id.textView, rootView, arguments.containsKey("text") ? arguments.getString("text") : message.get("title", "") + "\n\n" + message.get("description", ""));
            // The stored timestamp is shown as it is, without the formatting used on the other
            // path.
            ViewUtils.setTextById(R.id.timestamp, rootView, message.get("timestampcreated", ""));
            return;
        }
        BackgroundTaskUtil.execute(this, "load_from_db", null);
    }

    @Override
    public Object doInBackground(String taskName, Object data) {
        if ("load_from_db".equals(taskName)) {
            Bundle arguments = getArguments();
            // The arguments must hold all three keys. findMessage returns null when no row
            // matches, and that null is handed on.
            Message message = MessageQueries.findMessage(
                    arguments.getInt("conv_id"),
                    arguments.getInt("sender_id"),
                    arguments.getString("message_timestamp")
            );

            // Details are loaded here, before the result reaches onPostExecute, so binding only
            // reads values already present.
            if (message != null) message.loadDetails();
            return message;
        }

        return null;
    }

    @Override
    public void onPreExecute(String taskName) {

    }

    @Override
    public void onPostExecute(String taskName, Object result) {
        // The instanceof test also rejects a null result, so when no row matched, the layout stays
        // as it was inflated.
        if ("load_from_db".equals(taskName) && (result instanceof Message)) {
            Message message = (Message) result;

            // With an image, the picture loads over a placeholder. Without one, the image is
            // hidden and backgroundColorView takes the nav bar color itself, not the
            // alpha-adjusted value set on the root in onCreateView.
            if (message.hasImage()) {
                rootView.findViewById(R.id.image).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.image).setContentDescription(Translations.get("general_label_image"));

                ImageView imageView = rootView.findViewById(R.id.image);
                ImageLoader.load(imageView, message.getImageUrl(), R.drawable.placeholder_image);
            } else {
                rootView.findViewById(R.id.backgroundColorView).setBackgroundColor(Translations.getColor("navbarColor"));
                rootView.findViewById(R.id.image).setVisibility(View.GONE);
            }

            ViewUtils.setTextById(R.id.textView, rootView, message.getBody());
            TextView timestamp = rootView.findViewById(R.id.timestamp);
            // Uses the full format with a Context, unlike the shorter format in list rows.
            timestamp.setText(DateFormatter.formatTimestampFull(getContext(), message.getTimestamp()));
        }
    }

    @Override
    public void onProgress(String taskName, Object data) {

    }
}
