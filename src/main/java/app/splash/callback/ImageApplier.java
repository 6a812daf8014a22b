/*
 * Callback contract that puts a value of type T into an ImageView.
 */
package app.splash.callback;

import android.widget.ImageView;

public interface ImageApplier<T> {
    void apply(ImageView imageView, T data);
}
