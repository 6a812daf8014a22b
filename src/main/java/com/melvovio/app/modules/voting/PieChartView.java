/*
 * Draws the slices as wedges of a circle centred in the view, with the smaller side as the
 * circle's diameter. Each slice's sweep is its value over the sum of all values, times 360
 * degrees, starting at the top and going clockwise. setData only swaps the list; the view redraws
 * on refresh, which invalidates it.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A pie chart: each slice's angle in proportion to its value. */
public class PieChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<PieSlice> slices = new ArrayList<>();

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<PieSlice> slices) {
        this.slices = slices;
    }

    public List<PieSlice> getData() {
        return slices;
    }

    /** Draws the chart anew. */
    public void refresh(boolean animate) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice slice : slices) total += slice.value;
        // An empty list, or values summing to zero or less, draws nothing; this also keeps the
        // division below from dividing by zero.
        if (total <= 0) return;
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        // Canvas angles start at three o'clock and run clockwise, so -90 is twelve o'clock.
        float start = -90;
        for (PieSlice slice : slices) {
            // E.g. values 1 and 3 give sweeps of 90 and 270 degrees.
            float sweep = 360 * slice.value / total;
            paint.setColor(slice.color);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
