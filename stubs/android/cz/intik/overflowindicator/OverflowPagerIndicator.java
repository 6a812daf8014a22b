/*
 * Stand-in for the page indicator library, which no registry serves: a row of dots, one per item
 * of the attached list, the selected one filled; the list's observer and snap helper
 * (dorsalia.OverflowIndicatorObserver, OverflowSnapHelper) tell it of changes.
 */
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OverflowPagerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private int count;
    private int selected;

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        updateIndicatorsCounts();
    }

    /** Reads the number of dots from the list's adapter. */
    public void updateIndicatorsCounts() {
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        count = adapter == null ? 0 : adapter.getItemCount();
        selected = Math.min(selected, Math.max(0, count - 1));
        invalidate();
    }

    public void onPageSelected(int position) {
        if (position >= 0 && position < count) selected = position;
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public int getSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(radius * 2 + i * radius * 4, getHeight() / 2f, radius, paint);
        }
    }
}
