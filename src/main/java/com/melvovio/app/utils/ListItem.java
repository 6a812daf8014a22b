package com.melvovio.app.utils;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;

import com.melvovio.app.views.ConversationBadge;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a list: an item (an event, a session, ...) with its title, date, subtitle and image.
 */
public class ListItem {
    private final String id, title, date, subtitle, image;
    /** A line of HTML beside the subtitle (a conversation's last message), or null. */
    private String info;
    private final List<ConversationBadge> badges = new ArrayList<>();
    /** Whether the row is one of the event's premium items (listed once more on top). */
    public boolean premium;
    private String tags, color;
    /** Whether the row can be ticked in a list that selects rows. */
    public boolean selectable;
    private boolean checked;

    public ListItem(String id, String title, String date, String subtitle, String image) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.subtitle = subtitle;
        this.image = image;
    }

    public ListItem(String id, boolean selectable, String title, String subtitle, String date, String image) {
        this(id, title, date, subtitle, image);
        this.selectable = selectable;
    }

    public ListItem(String id, String title, String subtitle, String info, String time, String image) {
        this(id, title, time, subtitle, image);
        this.info = info;
    }

    /** The item's tags, shown under it. */
    public ListItem setTags(String tags) {
        this.tags = tags;
        return this;
    }

    /** The item's colour (#rrggbb), shown as a stripe at the row's start. */
    public void setColor(String color) {
        this.color = color;
    }

    /** Shows the badge (a count, a sign) at the row's end. */
    public void addBadge(ConversationBadge badge) {
        badges.add(badge);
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
     * Shows ListItems in the given layout, and plain strings as section headers.
     */
    public static class ItemAdapter extends ArrayAdapter<Object> {
        private final int defaultIcon;
        private int layoutResource = R.layout.cell_tcobject_initial;
        private int viewTypes = 2;

        public ItemAdapter(Context context, List<Object> items, int defaultIcon) {
            super(context, 0, items);
            this.defaultIcon = defaultIcon;
        }

        @SuppressWarnings("unchecked")
        public ItemAdapter(Context context, List<?> items) {
            this(context, (List<Object>) items, 0);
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
            return getItem(position) instanceof ListItem || viewTypes < 2 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof ListItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (!(object instanceof ListItem)) {
                TextView header = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) inflater.inflate(R.layout.cell_header, parent, false);
                header.setText(String.valueOf(object));
                return header;
            }
            ListItem item = (ListItem) object;
            View view = convertView == null ? inflater.inflate(layoutResource, parent, false) : convertView;
            setText(view, R.id.title, item.title);
            setText(view, R.id.text, item.title);
            setText(view, R.id.date, item.date);
            setText(view, R.id.subtitle, item.subtitle);
            setText(view, R.id.sub2, item.subtitle);
            setText(view, R.id.info, item.info == null ? null : Html.fromHtml(item.info));
            setText(view, R.id.tags, item.tags);
            View stripe = view.findViewById(R.id.color);
            if (stripe != null) stripe.setBackgroundColor(item.color == null ? android.graphics.Color.TRANSPARENT : android.graphics.Color.parseColor(item.color));
            ImageView image = view.findViewById(R.id.image);
            if (image != null) {
                // The exhibitor list gives 1, which names no drawable: such rows show no placeholder.
                try {
                    image.setImageResource(defaultIcon);
                } catch (android.content.res.Resources.NotFoundException e) {
                    image.setImageDrawable(null);
                }
                if (!StringUtils.isEmpty(item.image)) ImageLoader.displayImage(image, item.image);
            }
            // Rows with an icon and an initial show the picture, or the title's initials without one.
            ImageView icon = view.findViewById(R.id.icon);
            TextView initial = view.findViewById(R.id.initial);
            if (icon != null && initial != null) {
                boolean picture = !StringUtils.isEmpty(item.image);
                icon.setVisibility(picture ? View.VISIBLE : View.GONE);
                initial.setVisibility(picture ? View.GONE : View.VISIBLE);
                initial.setText(DisplayUtils.getInitials(item.title == null ? "" : item.title));
                if (picture) ImageLoader.displayImage(icon, item.image);
            }
            ViewGroup badgeRow = view.findViewById(R.id.badges);
            if (badgeRow != null) {
                badgeRow.removeAllViews();
                for (ConversationBadge badge : item.badges) {
                    if (badge.getParent() != null) ((ViewGroup) badge.getParent()).removeView(badge);
                    badgeRow.addView(badge);
                }
            }
            return view;
        }

        private static void setText(View row, int id, CharSequence text) {
            TextView view = row.findViewById(id);
            if (view != null) view.setText(text);
        }
    }
}
