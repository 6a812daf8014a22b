/*
 * Forwards to ContentUtils: createEvent builds the Content for a module type, kind and id, and
 * trackView attaches that Content to the fragment.
 */
package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/** Screen views, as ContentUtils records them. */
public class AnalyticsTracker {
    public static ContentUtils.Content createEvent(String moduleTypeId, String kind, String id) {
        return ContentUtils.getContent(moduleTypeId, kind, id);
    }

    public static void trackView(Fragment fragment, ContentUtils.Content content) {
        ContentUtils.attachContent(fragment, content);
    }
}
