package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.melvovio.app.utils.ViewUtils;

/** The app's text field, in the app's typeface. */
public class LoopdEditText extends AppCompatEditText {
    public LoopdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.applyTypeface(this);
    }
}
