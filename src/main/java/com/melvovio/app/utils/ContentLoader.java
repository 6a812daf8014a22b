package com.melvovio.app.utils;

import android.app.Activity;
import android.view.View;

import database.Database;

/** An item's extra fields (metavalues of its type and id): a name and value row each. */
public class ContentLoader {
    public enum Type {attendee}

    private final View root;
    private final Type type;
    private final String id;

    public ContentLoader(Activity activity, View root, Type type, String id, String eventId) {
        this.root = root;
        this.type = type;
        this.id = id;
    }

    public void load() {
        ViewUtils.addFieldRows(root, Database.queryWhere("metavalues", "parentType = ? AND parentId = ? AND type = 'field'", new String[]{type.name(), id}));
    }
}
