package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.ViewUtils;

/** The app's text view, in the app's typeface. */
public class MelvovioTextView extends AppCompatTextView {
    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.applyTypeface(this);
    }

    /** Which links the text shows (android.text.util.Linkify flags; 0: none). */
    public void setModeType(int linkMask) {
        setAutoLinkMask(linkMask);
    }
}
