package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import localization.Translations;

/** The empty state of a list: a centred line of text. */
public class NoContentView extends AppCompatTextView {
    public NoContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(Translations.get("general_placeholder_no_content"));
    }

    public void setTitle(String title) {
        setText(title);
    }
}
