package com.melvovio.app.utils;

/** One choice of a choice dialog: its icon (0: none) and label. */
public class ChoiceItem {
    public final int icon;
    public final String label;

    public ChoiceItem(int icon, String label) {
        this.icon = icon;
        this.label = label;
    }
}
