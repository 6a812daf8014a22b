/*
 * Builds a fixed badge from its constructor arguments alone: the text in the given colour,
 * centred, with 6 dp of side padding and none above or below, at least 20 dp wide.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.DisplayUtils;

/** A small rounded label at the end of a list row: an unread count or a sign. */
public class ConversationBadge extends AppCompatTextView {
    public ConversationBadge(Context context, String text, int textColor, int backgroundColor) {
        super(context);
        setText(text);
        setTextColor(textColor);
        setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(6, context);
        setPadding(padding, 0, padding, 0);
        setMinWidth(DisplayUtils.dpToPx(20, context));
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        // The 10 dp corner radius is half the 20 dp minimum width.
        background.setCornerRadius(DisplayUtils.dpToPx(10, context));
        setBackground(background);
    }
}
