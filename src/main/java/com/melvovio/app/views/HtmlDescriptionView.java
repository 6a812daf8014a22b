/*
 * Renders HTML as styled text in a text view.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A description written in HTML, its links live. */
public class HtmlDescriptionView extends AppCompatTextView {
    public HtmlDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this movement method, links parsed by setHtml would show but not respond to
        // taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setHtml(String html) {
        setText(Html.fromHtml(html));
    }
}
