package com.melvovio.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;

import java.util.List;

/**
 * One row of a list: an item (an event, a session, ...) with its title, date, subtitle and image.
 */
public class ConversationItem {
    private final String id, title, date, subtitle, image;
    /** Whether the row can be ticked in a list that selects rows. */
    public boolean selectable;
    private boolean checked;

    public ConversationItem(String id, String title, String date, String subtitle, String image) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.subtitle = subtitle;
        this.image = image;
    }

    public ConversationItem(String id, boolean selectable, String title, String subtitle, String date, String image) {
        this(id, title, date, subtitle, image);
        this.selectable = selectable;
    }

    /** The id of the event the row shows. */
    public String getEventId() {
        return id;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getDate() { return date; }

    public String getSubtitle() { return subtitle; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    /**
     * Shows ConversationItems in the given layout, and plain strings as section headers.
     */
    public static class ItemAdapter extends ArrayAdapter<Object> {
        private final int defaultIcon;
        private int layoutResource = R.layout.cell_tcobject_initial;
        private int viewTypes = 2;

        public ItemAdapter(Context context, List<Object> items, int defaultIcon) {
            super(context, 0, items);
            this.defaultIcon = defaultIcon;
        }

        public void setLayoutResource(int layoutResource) {
            this.layoutResource = layoutResource;
        }

        /** The kinds of rows: headers and items. */
        public void setColumnCount(int viewTypes) {
            this.viewTypes = viewTypes;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof ConversationItem || viewTypes < 2 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof ConversationItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (!(object instanceof ConversationItem)) {
                TextView header = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) inflater.inflate(R.layout.cell_header, parent, false);
                header.setText(String.valueOf(object));
                return header;
            }
            ConversationItem item = (ConversationItem) object;
            View view = convertView == null ? inflater.inflate(layoutResource, parent, false) : convertView;
            ((TextView) view.findViewById(R.id.title)).setText(item.title);
            ((TextView) view.findViewById(R.id.date)).setText(item.date);
            ((TextView) view.findViewById(R.id.subtitle)).setText(item.subtitle);
            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(defaultIcon);
            if (!StringUtils.isEmpty(item.image)) ImageLoader.displayImage(image, item.image);
            return view;
        }
    }
}
