package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An HTML description shown in a few lines until tapped, then whole. */
public class ExpandableHtmlDescriptionView extends HtmlDescriptionView {
    public ExpandableHtmlDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(6);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMaxLines(Integer.MAX_VALUE);
            }
        });
    }
}
