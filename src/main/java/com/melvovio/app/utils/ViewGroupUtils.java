package com.melvovio.app.utils;

import android.widget.TextView;

public class ViewGroupUtils {
    public static void applyTextStyle(TextView textView) {
        ViewUtils.applyTypeface(textView);
    }
}
