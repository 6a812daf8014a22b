package e8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DataRecord;

import app.floorplan.FloorPlanFragment;

/**
 * A marker on the floor plan. Positions are given in map units and kept in image pixels
 * (map units / mapScale); the image matrix places the marker's view on the screen.
 */
public class MapOverlay {
    protected final FloorPlanFragment fragment;
    public final float x, y;
    protected String name;
    private boolean selected;
    private View view;

    public MapOverlay(FloorPlanFragment fragment, DataRecord record, String xField, String yField, String nameField, float mapScale) {
        this(fragment, Float.parseFloat(record.getString(xField, "0")), Float.parseFloat(record.getString(yField, "0")), mapScale);
        name = record.getString(nameField);
    }

    protected MapOverlay(FloorPlanFragment fragment, float mapX, float mapY, float mapScale) {
        this.fragment = fragment;
        x = mapX / mapScale;
        y = mapY / mapScale;
    }

    /** The marker's view: its icon, with its name above once selected. */
    protected View createView(Context context, Bitmap icon) {
        LinearLayout marker = new LinearLayout(context);
        marker.setOrientation(LinearLayout.VERTICAL);
        marker.setGravity(Gravity.CENTER_HORIZONTAL);
        if (selected && name != null) {
            TextView label = new TextView(context);
            label.setText(name);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(0xCC000000);
            label.setPadding(8, 4, 8, 4);
            marker.addView(label);
        }
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(icon);
            marker.addView(image);
        }
        return marker;
    }

    public void addTo(ViewGroup container, Bitmap icon, Matrix matrix) {
        view = createView(container.getContext(), icon);
        view.setTag(this);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMatrix(matrix);
    }

    /** Puts the view's bottom centre on the marker's point as the matrix shows it. */
    public void updateMatrix(Matrix matrix) {
        if (view == null || matrix == null) return;
        float[] point = {x, y};
        matrix.mapPoints(point);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - view.getMeasuredHeight());
    }

    public void recycle() {
        view = null;
    }

    /** The distance in image pixels from the point. */
    public float distanceTo(float px, float py) {
        return (float) Math.hypot(px - x, py - y);
    }

    /** A tap chose this marker: its view shows its name. */
    public void select() {
        selected = true;
    }
}
