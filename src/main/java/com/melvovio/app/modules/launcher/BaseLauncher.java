package com.melvovio.app.modules.launcher;

import android.app.Activity;

import com.melvovio.app.TCActivity;

/**
 * The host of an event's launcher (the fragment in extra "clazz", see LauncherHelper).
 */
public class BaseLauncher extends TCActivity {
    /** Brings the launcher's toolbar up to date with the event's theme. */
    public static void refresh(Activity activity) {
        if (activity instanceof TCActivity) ((TCActivity) activity).applyTheme();
    }
}
