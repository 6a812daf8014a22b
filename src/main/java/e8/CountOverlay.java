/*
 * Draws a marker as a rounded red badge showing a count in white, in place of MapOverlay's
 * label-and-icon view, and ignores the icon bitmap. Its position is given in map units and scaled
 * by mapScale in the superclass.
 */
package e8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.floorplan.FloorPlanFragment;

/** A badge with the number of matching exhibitors on a child map. */
public class CountOverlay extends MapOverlay {
    private final int count;

    public CountOverlay(FloorPlanFragment fragment, float mapX, float mapY, float mapScale, int count) {
        super(fragment, mapX, mapY, mapScale);
        this.count = count;
    }

    @Override
    protected View createView(Context context, Bitmap icon) {
        TextView badge = new TextView(context);
        badge.setText(String.valueOf(count));
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        // The padding and corner radius are raw pixel values, not scaled for screen density.
        badge.setPadding(12, 4, 12, 4);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24);
        background.setColor(0xFFD32F2F);
        badge.setBackground(background);
        return badge;
    }
}
