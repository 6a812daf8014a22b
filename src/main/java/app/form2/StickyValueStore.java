package app.form2;

import android.content.Context;

import preferences.Preferences;

/** The values that sticky fields had in the last form sent (FormApi.storeStickyValues). */
public class StickyValueStore {
    static final String KEY = "formsticky_";

    /** The field's kept value, or null. */
    public String getValue(Context context, String fieldId) {
        return Preferences.getString(KEY + fieldId, null);
    }
}
