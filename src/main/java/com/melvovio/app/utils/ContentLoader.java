package com.melvovio.app.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.views.InfoCellBuilder;

import database.Database;

/** An item's extra fields (metavalues of its type and id): a name and value row each. */
public class ContentLoader {
    public enum Type {attendee}

    private final Activity activity;
    private final View root;
    private final Type type;
    private final String id;

    public ContentLoader(Activity activity, View root, Type type, String id, String eventId) {
        this.activity = activity;
        this.root = root;
        this.type = type;
        this.id = id;
    }

    public void load() {
        ViewGroup container = root.findViewById(R.id.container);
        for (DataRecord field : Database.queryWhere("metavalues", "parentType = ? AND parentId = ? AND type = 'field'", new String[]{type.name(), id})) {
            container.addView(new InfoCellBuilder(activity, R.layout.cell_info_data_hint).setText(R.id.text, field.getOrDefault("name", ""))
                    .setText(R.id.hint, field.getOrDefault("value", "")).build(null));
        }
    }
}
