package t9;

import android.app.Activity;
import android.graphics.Bitmap;

import localization.Translations;

/** The action bar's background in the event's colour. */
public class ActionBarBackground {
    public Bitmap getBitmap(Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Translations.getColor("actionbarBackgroundColor"));
        return bitmap;
    }
}
