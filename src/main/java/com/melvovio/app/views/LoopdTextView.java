/*
 * Applies the app's typeface through ViewUtils when a text view is built; the one-argument
 * constructor passes null attributes, so views made in code get it too.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.ViewUtils;

/** The app's text view, in the app's typeface. */
public class LoopdTextView extends AppCompatTextView {
    public LoopdTextView(Context context) {
        this(context, null);
    }

    public LoopdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.applyTypeface(this);
    }
}
