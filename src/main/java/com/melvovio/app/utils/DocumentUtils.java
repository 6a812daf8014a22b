package com.melvovio.app.utils;

import android.net.Uri;

/** Names of documents. */
public class DocumentUtils {
    /** The document's file name, from its link: ".../files/Floor%20plan.pdf" gives "Floor plan.pdf". */
    public static String getDocumentTitle(String link) {
        String name = Uri.parse(link).getLastPathSegment();
        return name == null ? link : name;
    }
}
