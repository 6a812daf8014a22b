package com.melvovio.app.utils;

import java.util.ArrayList;
import java.util.List;

import database.Database;

/** Rows of a query as list rows (ListItem), their id from the column "id". */
public class ObjectQueries {
    /** The columns that give a row's title, subtitle and image; null for none. */
    public static class Mapping {
        final String title, subtitle, image;

        public Mapping(String title, String subtitle, String image) {
            this.title = title;
            this.subtitle = subtitle;
            this.image = image;
        }
    }

    public static List<ListItem> query(String sql, Mapping mapping, boolean selectable) {
        List<ListItem> items = new ArrayList<>();
        for (DataRecord row : Database.rawQuery(sql)) {
            ListItem item = new ListItem(row.get("id"), column(row, mapping.title), column(row, mapping.subtitle), null, null,
                    column(row, mapping.image));
            item.selectable = selectable;
            items.add(item);
        }
        return items;
    }

    private static String column(DataRecord row, String column) {
        return column == null ? null : row.get(column);
    }
}
