package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.AppConfig;

import app.messages.SyncHelper;

/**
 * The host of an event's launcher (the fragment in extra "clazz", see LauncherHelper). It syncs
 * the event's messages when it opens, then has the badges of the inbox recounted.
 */
public class BaseLauncher extends TCActivity {
    /** Brings the launcher's toolbar up to date with the event's theme. */
    public static void refresh(Activity activity) {
        if (activity instanceof TCActivity) ((TCActivity) activity).applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncHelper.sync(BaseLauncher.this);
                Bundle extras = new Bundle();
                extras.putString("MODULE_TYPE_ID", "65");
                AppConfig.sendBroadcast(BaseLauncher.this, getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
            }
        }).start();
    }

    /** Starts the event again from its splash (after a logout, as the new user). */
    public void restartApp(Intent extras) {
        Intent splash = new Intent(this, LoopdSplashActivity.class).putExtra("eventid", getIntent().getStringExtra("typeid"));
        if (extras != null && extras.getExtras() != null) splash.putExtras(extras.getExtras());
        startActivity(splash);
        finish();
    }

    /** Leaves the event: back to the app's start. */
    public void exitEvent() {
        setResult(245);
        finish();
    }
}
