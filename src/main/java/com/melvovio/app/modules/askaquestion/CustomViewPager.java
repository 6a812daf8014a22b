package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A pager whose swiping between pages can be turned off. */
public class CustomViewPager extends ViewPager {
    private boolean swipe = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableSwipe() {
        swipe = false;
    }

    /** Locks the pager on its page (true) or lets it move again. */
    public void setPagingEnabled(Boolean locked) {
        swipe = !locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipe && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipe && super.onTouchEvent(event);
    }
}
