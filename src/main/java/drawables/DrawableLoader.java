package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

import compat.ColorResources;

public class DrawableLoader {
    public static Drawable getDrawable(Context context, int drawableRes) {
        return ColorResources.getDrawable(context, drawableRes);
    }
}
