package y9;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** A bitmap as a drawable at its own pixel size, so image pixels stay map pixels. */
public class BitmapWrapper extends BitmapDrawable {
    public BitmapWrapper(Bitmap bitmap) {
        super(null, bitmap);
    }

    @Override
    public int getIntrinsicWidth() {
        return getBitmap().getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBitmap().getHeight();
    }
}
