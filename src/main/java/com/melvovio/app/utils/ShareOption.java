package com.melvovio.app.utils;

/** A way to share (its id) and its label. */
public class ShareOption {
    public final int id;
    public final String label;

    public ShareOption(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
