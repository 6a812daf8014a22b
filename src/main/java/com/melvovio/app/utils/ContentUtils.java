/*
 * Holds screen helpers: setting a title, naming and logging the content a fragment shows, and
 * loading an event's ads. Every Content factory returns a new Content, and every method that takes
 * a fragment and a Content calls attachContent, which logs the screen name as an analytics page
 * event. requestAds refreshes the stored ads on a worker thread, then reads the stored rows and
 * passes them to an AdFragment on the main thread.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.launcher.AdFragment;
import database.Database;

public class ContentUtils {
    /** Ad views are logged offline too. */
    public static boolean forceViewLogging;
    /**
     * Set by requestAds to the application instance.
     */
    public static Context appContext;

    /** Sets the screen's title; an empty one shows the current event's name. */
    public static void setTitle(Fragment fragment, String title) {
        Activity activity = fragment.getActivity();
        // A fragment with no activity leaves the title unchanged.
        if (activity == null) return;
        if (StringUtils.isEmpty(title)) {
            // Looks up the current event's row in table events; a missing name gives an empty
            // title.
            title = Database.getFirst("events", "id", EventSession.getInstance().getEventId()).getOrDefault("name", "");
        }
        activity.setTitle(title);
    }

    /** A screen of a module: its type, its kind ("list", "detail", "help") and its item. */
    public static class Content {
        /**
         * Package-private, so only code in this package reads them; attachContent uses them to
         * build the screen name.
         */
        final String moduleTypeId, kind, id;

        Content(String moduleTypeId, String kind, String id) {
            this.moduleTypeId = moduleTypeId;
            this.kind = kind;
            this.id = id;
        }
    }

    public static Content getContent(String moduleTypeId, String kind, String id) {
        return new Content(moduleTypeId, kind, id);
    }

    /**
     * Each three-argument factory from here to getKey only wraps getContent and looks nothing up.
     */
    public static Content buildKey(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content getContentUrl(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content buildTrackingInfo(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    /**
     * Each Fragment-and-Content method from here to trackScreen calls attachContent, so they all
     * log the same way.
     */
    public static void getContent(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static void setTrackingInfo(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static Content getPage(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content getEntry(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content buildTrackingData(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content createContent(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static void loadInto(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static void track(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static void setContent(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static void apply(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static String getScreenName(String moduleTypeId, String kind, String id) {
        // ("news", "detail", "42") gives "news/detail/42", and a null id gives "news/detail".
        return moduleTypeId + "/" + kind + (id == null ? "" : "/" + id);
    }

    public static String buildContentId(String moduleTypeId, String kind, String id) {
        return getScreenName(moduleTypeId, kind, id);
    }

    public static void logScreen(Fragment fragment, String screenName) {
        // Only the screen name reaches Analytics, as a "page" event.
        Analytics.instance.track("page", screenName);
    }

    /**
     * The String overload of track logs a name given directly, without building it from a Content.
     */
    public static void track(Fragment fragment, String screenName) {
        logScreen(fragment, screenName);
    }

    public static Content create(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content fetch(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static Content getKey(String moduleTypeId, String kind, String id) {
        return getContent(moduleTypeId, kind, id);
    }

    public static void attach(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static void loadContent(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    public static void trackScreen(Fragment fragment, Content content) {
        attachContent(fragment, content);
    }

    /** Records that the fragment shows the content. */
    /** Logs the screen's content; a screen without content (null) logs none. */
    public static void attachContent(Fragment fragment, Content content) {
        if (content != null) logScreen(fragment, getScreenName(content.moduleTypeId, content.kind, content.id));
    }

    /** One ad of the event (a row of table ad). */
    public static class AdItem {
        /**
         * The ad's row, read by key through the getters below.
         */
        private final DataRecord ad;

        AdItem(DataRecord ad) {
            this.ad = ad;
        }

        public String getId() { return ad.get("id"); }

        public String getUrl() { return ad.get("website"); }

        public String getPath() { return ad.get("path"); }

        public String getImageUrl() {
            // On a tablet an "image_ipad" value is used when present; otherwise the "image" value
            // is used.
            return AppLogger.isTablet && ad.hasKey("image_ipad") ? ad.get("image_ipad") : ad.get("image");
        }

        /** How long the ad shows, in ms (the ad's time is in seconds). */
        public long getDuration() { return Long.parseLong(ad.getOrDefault("time", "5")) * 1000; }

        /**
         * "0" until setLoggedThisSession writes a value.
         */
        public String getLoggedThisSession() { return ad.getOrDefault("logged_this_session", "0"); }

        /**
         * Writes into the record's values map only.
         */
        public void setLoggedThisSession(String logged) { ad.values.put("logged_this_session", logged); }
    }

    public static class AdData {
        private final List<AdItem> items = new ArrayList<>();

        /**
         * Returns the live list, not a copy.
         */
        public List<AdItem> getItems() { return items; }
    }

    /** Fetches the event's ads (stored ones when offline) and hands them to the ad fragment. */
    public static void requestAds(final Fragment fragment, String filter) {
        // The event id is read on the calling thread, before the worker starts, so the ads match
        // the event current at the call.
        final String eventId = EventSession.getInstance().getEventId();
        appContext = TCApplication.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("appid", AppLogger.appId));
                params.add(new BasicNameValuePair("eventid", eventId));
                String answer = ApiClient.request("getAds", params, true);
                try {
                    // The fetched data is stored only when an answer arrives and parses; a parse
                    // failure is logged and the stored rows are still used.
                    if (answer != null) EventAccess.store(new JSONObject(answer).optJSONObject("data"));
                } catch (JSONException e) {
                    AppLogger.LogWriter.log("ContentUtils", "getAds: " + e);
                }
                final AdData data = new AdData();
                // Ads always come from the database rows whose eventid matches, whether or not the
                // fetch succeeded.
                for (DataRecord ad : Database.getRecords("ad", "eventid", eventId, "id")) data.items.add(new AdItem(ad));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the main thread: ads reach only an AdFragment that is
                        // still added, and are dropped otherwise.
                        if (fragment instanceof AdFragment && fragment.isAdded()) ((AdFragment) fragment).loadAds(data);
                    }
                });
            }
        }).start();
    }
}
