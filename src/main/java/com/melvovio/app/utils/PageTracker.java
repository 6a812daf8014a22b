/*
 * Passes straight through to ContentUtils: pageEvent builds a screen's Content from its module
 * type, kind and id, and track attaches that Content to a fragment.
 */
package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/** Records the screens the user sees (ContentUtils). */
public class PageTracker {
    public static ContentUtils.Content pageEvent(String moduleTypeId, String kind, String id) {
        return ContentUtils.getContent(moduleTypeId, kind, id);
    }

    public static void track(Fragment fragment, ContentUtils.Content content) {
        ContentUtils.attachContent(fragment, content);
    }
}
