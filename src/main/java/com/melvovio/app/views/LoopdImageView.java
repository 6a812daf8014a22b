/*
 * An AppCompatImageView that adds nothing; it only passes the context and attributes up.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The app's image view. */
public class LoopdImageView extends AppCompatImageView {
    public LoopdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
