/*
 * Inflates a layout once in the constructor, fills its TextViews by id through chained setText
 * calls, and hands back that same view from build.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/** Builds a row from a layout, its texts set by id. */
public class InfoCellBuilder {
    private final View view;

    public InfoCellBuilder(Context context, int layout) {
        view = LayoutInflater.from(context).inflate(layout, null, false);
    }

    /**
     * The id must name a TextView inside the inflated layout, or the lookup or the cast fails.
     */
    public InfoCellBuilder setText(int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
        return this;
    }

    public View build(View.OnClickListener listener) {
        if (listener != null) view.setOnClickListener(listener);
        return view;
    }
}
