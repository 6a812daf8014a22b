/*
 * A horizontal row inflated from R.layout.cell_row into itself, holding an icon, a label and an
 * arrow. One constructor shows an icon and hides the arrow; the other hides the icon and shows the
 * arrow on request. Both set the label, which also becomes the content description, and keep
 * textView so callers such as ViewUtils.addFavorites can change the text later.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;

import localization.Translations;

/** A row of a settings list: an icon (or an arrow at the end) and a label. */
public class Cell extends LinearLayout {
    public TextView textView;

    public Cell(Context context, String label, Drawable icon) {
        super(context);
        // With attachToRoot true, the layout's views become children of this Cell, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.cell_row, this, true);
        ((ImageView) findViewById(R.id.icon)).setImageDrawable(icon);
        findViewById(R.id.arrow).setVisibility(View.GONE);
        setLabel(label);
    }

    public Cell(Context context, String label, boolean arrow) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cell_row, this, true);
        findViewById(R.id.icon).setVisibility(View.GONE);
        findViewById(R.id.arrow).setVisibility(arrow ? View.VISIBLE : View.GONE);
        setLabel(label);
    }

    private void setLabel(String label) {
        textView = findViewById(R.id.text);
        textView.setText(label);
        setContentDescription(label);
    }

    /** Takes the event's text colour. */
    public void bind() {
        ((TextView) findViewById(R.id.text)).setTextColor(Translations.getColor("textcolor"));
    }
}
