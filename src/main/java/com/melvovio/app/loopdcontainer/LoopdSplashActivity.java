package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;

import app.splash.LoadEventFragment;

/**
 * The app's start: the splash (LoadEventFragment) for extra "eventid", else for the app's event.
 */
public class LoopdSplashActivity extends TCActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra("eventid") == null) intent.putExtra("eventid", AppConfig.getEventId(this));
        intent.putExtra("clazz", LoadEventFragment.class.getName());
        super.onCreate(savedInstanceState);
    }
}
