/*
 * Fills one list row from a Message: body, optional title, short timestamp, optional image and
 * unread styling. Body, title and indicator views are cached in the constructor, while the
 * timestamp and image are looked up on each bind. Recycled holders are bound again, so bind sets
 * line limits, title and image visibility, the indicator and the typefaces in both branches of
 * each check. showAsRead restyles a row as read without binding it again.
 */
package app.inbox;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.LoopdImageView;

import localization.Translations;
import model.Message;

/**
 * Binds one Message into a list row. Views are looked up by the ids in the row layout.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private TextView bodyText;
    private TextView titleText;
    private View unreadIndicator;
    /**
     * Assigned in bind, not in the constructor, so it stays null until the first bind.
     */
    private LoopdImageView avatarImage;

    public MessageViewHolder(View itemView) {
        super(itemView);

        bodyText = itemView.findViewById(R.id.text);
        titleText = itemView.findViewById(R.id.title);
        unreadIndicator = itemView.findViewById(R.id.unreadIndicator);
    }

    public final void bind(Message message, int color) {
        // A null message leaves the row showing whatever it held before.
        if (message == null) {
            return;
        }

        bodyText.setText(message.getBody());

        // A message that has a title shows its whole body, while one without is cut to two lines
        // ending in an ellipsis.
        if (message.hasTitle()) {
            bodyText.setMaxLines(Integer.MAX_VALUE);
            bodyText.setEllipsize(null);
        } else {
            bodyText.setMaxLines(2);
            bodyText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }

        // The title appears only when the message has one and it is non-empty. Every other case
        // hides it, so a recycled row never keeps an old title.
        if (message.hasTitle()) {
            if (StringUtils.isEmpty(message.getTitle())) {
                titleText.setVisibility(View.GONE);
            }
            else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(message.getTitle());
            }
        }
        else {
            titleText.setVisibility(View.GONE);
        }

        TextView timeStampText = itemView.findViewById(R.id.timestamp);
        timeStampText.setText(DateFormatter.formatTimestamp(message.getTimestamp()));
        // The same formatted text also serves as the accessibility description.
        timeStampText.setContentDescription(DateFormatter.formatTimestamp(message.getTimestamp()));

        avatarImage = itemView.findViewById(R.id.image);

        if (message.hasImage()) {
            itemView.findViewById(R.id.image).setVisibility(View.VISIBLE);
            ImageLoader.load(avatarImage, message.getImageUrl(), R.drawable.placeholder_image);
            itemView.findViewById(R.id.image).setContentDescription(Translations.get("general_label_image"));
        }
        else {
            itemView.findViewById(R.id.image).setVisibility(View.GONE);
        }

        if (message.isRead()) {
            unreadIndicator.setVisibility(View.INVISIBLE);

            bodyText.setTypeface(ViewUtils.Fonts.regular);
            titleText.setTypeface(ViewUtils.Fonts.regular);
            timeStampText.setTypeface(ViewUtils.Fonts.regular);
        }

        else {
            // The indicator's background is tinted with the given color for the three drawable
            // kinds handled here. Any other kind keeps its own color, though the indicator is
            // still shown.
            Drawable unreadIndicatorBackground = itemView.findViewById(R.id.unreadIndicator).getBackground();

            if (unreadIndicatorBackground instanceof ShapeDrawable) {
                ((ShapeDrawable)unreadIndicatorBackground).getPaint().setColor(color);
            }
            else if (unreadIndicatorBackground instanceof GradientDrawable) {
                ((GradientDrawable)unreadIndicatorBackground).setColor(color);
            }
            else if (unreadIndicatorBackground instanceof ColorDrawable){
                ((ColorDrawable)unreadIndicatorBackground).setColor(color);
            }

            unreadIndicator.setVisibility(View.VISIBLE);

            bodyText.setTypeface(ViewUtils.Fonts.bold);
            titleText.setTypeface(ViewUtils.Fonts.bold);
            // The timestamp stays regular in both states, and only body and title turn bold when
            // unread.
            timeStampText.setTypeface(ViewUtils.Fonts.regular);
        }
    }

    /**
     * Leaves the timestamp typeface as it is, since bind already sets it to regular in both
     * states.
     */
    public void showAsRead() {
        bodyText.setTypeface(ViewUtils.Fonts.regular);
        titleText.setTypeface(ViewUtils.Fonts.regular);
        unreadIndicator.setVisibility(View.INVISIBLE);
    }
}
