/*
 * Picks the first screen before TCActivity builds the host. A given eventid, or a single-event
 * app's own id, opens LoadEventFragment, and a multi-event app without eventid shows
 * EventsFragment after a background sync. The choice goes into the launching intent, which
 * TCActivity reads.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppLogger;

import app.launcher.EventsFragment;
import app.messages.SyncHelper;
import app.splash.LoadEventFragment;
import localization.Translations;

/**
 * The app's start: the splash (LoadEventFragment) for extra "eventid", else for the app's event;
 * an app of several events shows their picker (EventsFragment) once they are synced.
 */
public class LoopdSplashActivity extends TCActivity {
    private boolean picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The picker is used only when no eventid was passed and the app holds several events.
        picker = intent.getStringExtra("eventid") == null && AppConfig.isMultiEvent(this);
        if (!picker && intent.getStringExtra("eventid") == null) intent.putExtra("eventid", AppConfig.getEventId(this));
        // These extras must be in place before super.onCreate, which makes the screen from "clazz"
        // and the intent's extras.
        intent.putExtra("clazz", (picker ? EventsFragment.class : LoadEventFragment.class).getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showScreen() {
        if (!picker) {
            super.showScreen();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sync and translation loading run off the UI thread, before the picker opens.
                SyncHelper.sync(LoopdSplashActivity.this);
                Translations.load(AppLogger.appId, "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the UI thread for the fragment transaction; skipped once the
                        // activity is closing.
                        if (!isFinishing()) LoopdSplashActivity.super.showScreen();
                    }
                });
            }
        }).start();
    }
}
