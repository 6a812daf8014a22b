package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The app's linear layout, as the networking screens declare it. */
public class LoopdLinearLayout extends LinearLayout {
    public LoopdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
