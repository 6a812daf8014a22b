package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import localization.Translations;

/** A section title above a list, in the event's separator colours. */
public class Separator extends AppCompatTextView {
    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Translations.getColor("separatorTextColor"));
        setBackgroundColor(Translations.getColor("separatorColor"));
    }
}
