package com.melvovio.app.utils;

import android.widget.ImageView;

public class DialogUtils {
    /** Loads the image into the view, with the placeholder until it is there. */
    public static void loadInto(ImageView view, String url, int placeholder) {
        ImageLoader.load(view, url, placeholder);
    }
}
