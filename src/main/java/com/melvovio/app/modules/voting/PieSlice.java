package com.melvovio.app.modules.voting;

/** A slice of a pie chart: its value (a share) and colour. */
public class PieSlice {
    final float value;
    final int color;

    public PieSlice(float value, int color) {
        this.value = value;
        this.color = color;
    }
}
