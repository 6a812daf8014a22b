/*
 * Draws a route as line segments over a zoomable floor plan. setPath gives the nodes and the shown
 * map's id, setInitScale the number of map units per image pixel, and setMatrix the image's
 * current display matrix. Each segment is divided by the scale into image pixels, then mapped by
 * the matrix onto the screen.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import e8.Router;

/** Draws the route's stretches on the shown map over the floor plan image. */
public class PathDrawer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Router.Node> path;
    private String mapId;
    private float mapScale = 1;
    private Matrix matrix;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1E88E5);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The route (map units), null for none; only its stretches on the map are drawn. */
    public void setPath(List<Router.Node> path, String mapId) {
        this.path = path;
        this.mapId = mapId;
        invalidate();
    }

    /** Map units per image pixel. */
    public void setInitScale(float mapScale) {
        this.mapScale = mapScale;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both a path and a matrix are set.
        if (path == null || matrix == null) return;
        for (int i = 1; i < path.size(); i++) {
            Router.Node from = path.get(i - 1), to = path.get(i);
            // A segment with either end on another map is skipped, so a route over several maps
            // shows only its part on this one.
            if (!from.mapId.equals(mapId) || !to.mapId.equals(mapId)) continue;
            // e.g. a node at (300, 150) with a scale of 1.5 becomes image pixel (200, 100) before
            // the matrix maps it.
            float[] points = {from.x / mapScale, from.y / mapScale, to.x / mapScale, to.y / mapScale};
            matrix.mapPoints(points);
            canvas.drawLine(points[0], points[1], points[2], points[3], paint);
        }
    }
}
