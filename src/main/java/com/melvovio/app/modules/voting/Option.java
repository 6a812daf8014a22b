package com.melvovio.app.modules.voting;

/** An answer of a poll question: a text (type "text") or an image, with its share of the votes. */
public class Option {
    private String id, type, text, imageurl, percentage, color;
    private boolean selected;

    public String getId() { return id; }

    public String getType() { return type == null ? "text" : type; }

    public String getText() { return text; }

    public String getImageUrl() { return imageurl; }

    /** The share of the votes, e.g. "40%". */
    public String getPercentage() { return percentage; }

    /** "#RRGGBB". */
    public String getColor() { return color; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
