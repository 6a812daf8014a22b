/*
 * Puts strings looked up in Translations by key onto views found by id under a root view, as text
 * or as an EditText hint. setText and showEmptyMessage both hand on to setTranslatedText, and the
 * root-based setHint casts the view and hands it to the field-based one.
 */
package com.melvovio.app.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import localization.Translations;

/** Sets translated texts on views. */
public class TranslatedTexts {
    /**
     * The view with the id must be a TextView or a subclass of it, as the cast requires.
     */
    public static void setTranslatedText(View root, int id, String key) {
        ((TextView) root.findViewById(id)).setText(Translations.get(key));
    }

    public static void setText(View root, int id, String key) {
        setTranslatedText(root, id, key);
    }

    public static void setHint(EditText field, String key) {
        field.setHint(Translations.get(key));
    }

    public static void setHint(View root, int id, String key) {
        setHint((EditText) root.findViewById(id), key);
    }

    /** Shows the translated message in the empty state's text view. */
    public static void showEmptyMessage(View root, int id, String key) {
        setTranslatedText(root, id, key);
    }
}
