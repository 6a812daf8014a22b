package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The pager of the day pages (check-in session picker). */
public class SwipeEnablerViewpager extends ViewPager {
    public SwipeEnablerViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
