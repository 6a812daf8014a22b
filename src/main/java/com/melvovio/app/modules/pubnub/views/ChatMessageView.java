package com.melvovio.app.modules.pubnub.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LinkHandler;
import com.melvovio.app.utils.StringUtils;

/**
 * One row of a conversation: a bubble (its first child) with the sender, an image, the text and
 * the time, or the unread separator (text between two stripes).
 */
public class ChatMessageView extends RelativeLayout {
    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        TextView view = findViewById(R.id.text);
        view.setText(text);
        view.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The time of a message, given in seconds since 1970. */
    public void setTime(String timestamp) {
        TextView view = findViewById(R.id.timestamp);
        if (view == null) return;
        try {
            view.setText(DateFormatter.formatTimestamp(Long.parseLong(timestamp)));
        } catch (NumberFormatException e) {
            view.setText(timestamp);
        }
    }

    /** The message's picture; full, it takes the bubble's whole width. */
    public void setImage(String url, boolean full) {
        ImageView image = findViewById(R.id.image);
        if (image == null) return;
        image.setVisibility(StringUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        if (StringUtils.isEmpty(url)) return;
        if (full) image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        ImageLoader.displayImage(image, url);
    }

    /** Text with its web links; a payload that is a link opens on a tap of the bubble. */
    public void setLinkedContent(final Activity activity, String body, final String payload, boolean self) {
        TextView text = findViewById(R.id.text);
        setText(body);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        if (payload != null && (payload.startsWith("/") || payload.startsWith("http"))) {
            getChildAt(0).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkHandler.open((FragmentActivity) activity, payload, new Intent());
                }
            });
        }
    }

    public void setLinkTextColor(int color) {
        ((TextView) findViewById(R.id.text)).setLinkTextColor(color);
    }

    public void setSender(String sender) {
        TextView view = findViewById(R.id.sender);
        if (view == null) return;
        view.setText(sender);
        view.setVisibility(StringUtils.isEmpty(sender) ? View.GONE : View.VISIBLE);
    }
}
