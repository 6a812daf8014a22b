/*
 * Distance unit choices with their translated labels.
 */
package com.melvovio.app.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import localization.Translations;

/** The units distances are shown in. */
public enum MetricUnit {
    METRIC, IMPERIAL;

    public static ArrayList<MetricUnit> getAll() {
        return new ArrayList<>(Arrays.asList(values()));
    }

    public String getLabel(Context context) {
        // IMPERIAL reads the key settings_label_metric_imperial; the context is unused.
        return Translations.get("settings_label_metric_" + name().toLowerCase());
    }
}
