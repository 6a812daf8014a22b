package com.melvovio.app;

import android.app.Application;
import android.content.Context;

import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventSession;

import app.nortatia.TzdbInitializer;
import appearance.AppearanceManager;
import database.Database;

public class TCApplication extends Application {
    private static TCApplication instance;

    public static TCApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.init(this);
        TzdbInitializer.init(this);
        Database.init(this);
        AppearanceManager.INSTANCE.refreshAppearance(AppLogger.appId);
    }

    /** Makes the event the current one, also for the next start. */
    public static void setCurrentEvent(Context context, String eventId) {
        EventSession.getInstance().setEvent(context, eventId);
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("currentevent", eventId).apply();
    }
}
