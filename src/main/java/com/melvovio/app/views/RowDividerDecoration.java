/*
 * Reserves a strip under each row through getItemOffsets and paints it light grey in onDraw,
 * across the row's width and just below its bottom edge.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DisplayUtils;

/** A thin line between the rows of a list. */
public class RowDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public RowDividerDecoration(Context context) {
        paint.setColor(0xFFDDDDDD);
        // Half of 1 dp in pixels, at least 1; e.g. 3 px per dp halves to 1 by integer division,
        // and 1 px per dp halves to 0, which the max raises back to 1.
        height = Math.max(1, DisplayUtils.dpToPx(1, context) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + height, paint);
        }
    }
}
