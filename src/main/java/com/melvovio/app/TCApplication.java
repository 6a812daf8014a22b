/*
 * Holds the process-wide state that screens reach through getInstance: the video call's state and
 * web view, and a messaging client made on first use. onCreate records the instance and runs the
 * app's initialisers before any screen starts, and setCurrentEvent switches the session's event
 * and stores its id.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.Context;

import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.EventSession;

import app.nortatia.TzdbInitializer;
import appearance.AppearanceManager;
import database.Database;

public class TCApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static TCApplication instance;
    /**
     * Made on the first getPubNub call; the static synchronized method keeps two threads from
     * making two clients.
     */
    private static com.pubnub.api.PubNub pubNub;
    private final VideoCallState videoCallState = new VideoCallState();
    /**
     * Made on first request and then reused, so each call reattaches the same view; a WebView must
     * be created on the UI thread.
     */
    private android.webkit.WebView videoCallWebView;

    /** Whether a video call runs, and in which conversation. */
    public static class VideoCallState {
        private boolean active;
        private String conversationId;

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }

        public void setConversationId(String conversationId) {
            this.conversationId = conversationId;
        }
    }

    /** The chat's messaging client. */
    public static synchronized com.pubnub.api.PubNub getPubNub() {
        if (pubNub == null) pubNub = new com.pubnub.api.PubNub();
        return pubNub;
    }

    public VideoCallState getVideoCallState() {
        return videoCallState;
    }

    /** The web view a video call runs in; it lives as long as the app. */
    public android.webkit.WebView getVideoCallWebView() {
        if (videoCallWebView == null) {
            videoCallWebView = new android.webkit.WebView(this);
            videoCallWebView.getSettings().setJavaScriptEnabled(true);
        }
        return videoCallWebView;
    }

    public static TCApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initialisers, so getInstance already answers while they run.
        instance = this;
        AppLogger.init(this);
        TzdbInitializer.init(this);
        Database.init(this);
        // Reads AppLogger.appId after AppLogger.init has run.
        AppearanceManager.INSTANCE.refreshAppearance(AppLogger.appId);
    }

    /** Makes the event the current one, also for the next start. */
    public static void setCurrentEvent(Context context, String eventId) {
        EventSession.getInstance().setEvent(context, eventId);
        // apply writes in the background; the id is kept under "currentevent" in the "app"
        // preferences for the next start.
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("currentevent", eventId).apply();
    }
}
