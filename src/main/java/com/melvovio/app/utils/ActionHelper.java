package com.melvovio.app.utils;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;

import database.Database;
import localization.Translations;

/**
 * The actions of an item's module: each launcher row below the module's launcher becomes a row that
 * opens that module for the item.
 */
public class ActionHelper {
    public enum ItemType {attendee}

    private final Fragment fragment;
    private final View root;
    private final String itemId;
    private View[] rows = new View[0];

    public ActionHelper(Fragment fragment, View root, ItemType type, String itemId, String eventId, Object options) {
        this.fragment = fragment;
        this.root = root;
        this.itemId = itemId;
    }

    public void load(String launcherId) {
        java.util.List<DataRecord> actions = Database.getRecords("launchers", "parentid", launcherId, "order_value + 0");
        rows = new View[actions.size()];
        for (int i = 0; i < rows.length; i++) {
            final String link = "/launcherId:" + actions.get(i).get("id") + "/detailId:" + itemId;
            rows[i] = ViewUtils.addActionCell(root, actions.get(i).get("title"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.LinkTarget target = LinkResolver.resolve(fragment.getActivity(), link);
                    if (target != null) Navigator.open(fragment.getActivity(), target.intent, target.screen, target.title);
                }
            }, ViewUtils.getTintedDrawable(fragment.requireContext(), R.drawable.icon_forward, Translations.getColor("actionImageOverlayColor")));
        }
    }

    /** Lets go of the action rows; they stay on the screen. */
    public void release() {
        rows = new View[0];
    }
}
