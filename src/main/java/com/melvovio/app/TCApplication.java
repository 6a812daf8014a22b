package com.melvovio.app;

import android.app.Application;
import android.content.Context;

import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventSession;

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
        Database.init(this);
    }

    /** Makes the event the current one, also for the next start. */
    public static void setCurrentEvent(Context context, String eventId) {
        EventSession.getInstance().setEvent(context, eventId);
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("currentevent", eventId).apply();
    }
}
