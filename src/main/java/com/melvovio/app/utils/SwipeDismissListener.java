/*
 * Tracks one touch at a time. On ACTION_DOWN it picks the touched row if canDismiss allows it, on
 * ACTION_MOVE it slides that row with the finger, and on UP or CANCEL it puts the row back and
 * reports any dismissal. Swipes pause during scrolling only when the object from getScrollListener
 * is also set as the list's scroll listener. Every event but a dismissing UP returns false, so the
 * list still receives taps and scrolls.
 */
package com.melvovio.app.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets rows of a list be swiped away sideways: a row dragged past a third of its width is
 * dismissed (its callbacks decide), a shorter drag springs back. No swipes while the list scrolls.
 */
public class SwipeDismissListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        boolean canDismiss(int position);
    }

    private final ListView list;
    private final DismissCallbacks callbacks;
    private boolean paused;
    private float downX;
    /**
     * INVALID_POSITION marks that no row is being tracked.
     */
    private int position = ListView.INVALID_POSITION;
    private View row;

    public SwipeDismissListener(ListView list, DismissCallbacks callbacks) {
        this.list = list;
        this.callbacks = callbacks;
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Only a finger-driven scroll pauses swipes; a fling or an idle list lets them
                // start again.
                paused = state == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                position = paused ? ListView.INVALID_POSITION : list.pointToPosition((int) event.getX(), (int) event.getY());
                // getChildAt takes an index among the visible children, hence the subtraction of
                // the first visible position.
                row = position == ListView.INVALID_POSITION || !callbacks.canDismiss(position) ? null : list.getChildAt(position - list.getFirstVisiblePosition());
                // Raw screen coordinates are used so that moving the row does not change the
                // measured drag.
                downX = event.getRawX();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (row != null) row.setTranslationX(event.getRawX() - downX);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (row == null) return false;
                // For example, a 900px row needs a drag of more than 300px. A CANCEL never
                // dismisses.
                boolean dismissed = event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getRawX() - downX) > row.getWidth() / 3f;
                // The row is reset before onDismiss, so the callbacks find it back in place.
                row.setTranslationX(0);
                row = null;
                if (dismissed) callbacks.onDismiss(list, new int[]{position});
                return dismissed;
        }
        return false;
    }
}
