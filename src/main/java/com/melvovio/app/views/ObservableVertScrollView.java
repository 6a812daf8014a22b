package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A scroll view that tells its listener where it scrolled to (the timeline keeps its columns in step). */
public class ObservableVertScrollView extends ScrollView {
    public interface ScrollChangeListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    private ScrollChangeListener listener;

    public ObservableVertScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangeListener(ScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) listener.onScrollChanged(this, x, y, oldX, oldY);
    }
}
