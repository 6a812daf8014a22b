/*
 * Shows a banner of ad images inside a container view and, when there are several ads, rotates
 * them with horizontal slide animations. It also keeps per-path view counts in a local "logscores"
 * table, which is sent to analytics on pause. loadAds builds one AdSlot per ad, each holding an
 * ImageView and a CountDownTimer. When a timer finishes, it hides every slot, slides the current
 * one out and slides the next one in, wrapping from the last slot to the first. Lifecycle
 * callbacks pause and restart the slot at currentIndex. onResume either loads ads deferred in
 * pendingAds while no view existed or requests fresh ones, and attachAds is a second entry point
 * that binds to the activity's own container.
 */
package app.launcher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LinkHandler;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import common.Pair;
import database.Database;
import localization.Translations;

import java.util.ArrayList;
import java.util.List;

public class AdFragment extends Fragment {
    /**
     * Static so slots can still build animations after getActivity() returns null; attachAds sets it and onDestroyView
     * clears it.
     */
    private static Activity activity;

    /**
     * Inflated once and reused; onCreateView only detaches it from an earlier parent when it
     * already exists, and onDestroyView clears it so the next creation inflates anew.
     */
    private View rootView;
    /**
     * Last path passed to logPathScore, so the same path arriving twice in a row is counted only
     * once.
     */
    private String lastPath = "";
    /**
     * Holds the ad views; it is either the parent passed to onCreateView or the activity's
     * R.id.container set by attachAds.
     */
    private ViewGroup container;
    /**
     * Set when onCreateView reuses rootView, which makes onActivityCreated leave the separator as
     * it is.
     */
    private boolean viewDetached;
    /**
     * Filled only when loadAds gets more than one item; a single ad is added directly and leaves
     * this list empty.
     */
    private List<AdSlot> slots;
    /**
     * Position in slots of the ad on screen; the timer's onFinish moves it forward and
     * startCurrent/stopCurrent act on it.
     */
    private int currentIndex;
    /**
     * Ads received while getView() was null; onResume loads them and then clears this.
     */
    private ContentUtils.AdData pendingAds;

    /**
     * Ties one ad's image view to its display timer, its slide animations and the fragment that
     * records its view scores.
     */
    private static class AdSlot {
        private ImageView imageView;
        private CountDownTimer timer;
        private AdFragment owner;
        private String path, adId, url;
        TranslateAnimation slideIn, slideOut;

        public void hideWithSlideOut() {
            // Falls back to the static activity when getActivity() is null; if both are null the animations
            // from the last call are reused.
            Activity runOn = owner.getActivity() == null ? activity : owner.getActivity();

            if(runOn != null) createAnimations(runOn);

            imageView.setVisibility(View.GONE);
            imageView.startAnimation(slideOut);
        }

        /**
         * Records a "/view" score only for a non-empty path, and only when the device is connected
         * or forceViewLogging is set.
         */
        public void showWithSlideIn() {
            Activity runOn = owner.getActivity() == null ? activity : owner.getActivity();

            if(runOn != null) createAnimations(runOn);

            imageView.setVisibility(View.VISIBLE);
            imageView.startAnimation(slideIn);

            if (path != null && !path.isEmpty() &&
                    (ContentUtils.forceViewLogging ||
                            NetworkUtils.isConnected(ContentUtils.appContext))) {
                owner.logPathScore(adId, path + "/view");
            }
        }

        /**
         * Cancelling first keeps this slot's onFinish from firing and rotating again; the view is
         * then hidden without animation.
         */
        public void cancelAndHide() {
            timer.cancel();
            hide();
        }

        public void pauseTimer() {
            timer.cancel();
        }

        public void hide() {
            imageView.setVisibility(View.GONE);

        }

        public void startTimer() {
            timer.start();
        }

        public void show() {
            imageView.setVisibility(View.VISIBLE);
        }

        /**
         * The image is added to the container right away but starts hidden, so loadAds must show
         * the first slot itself.
         */
        public AdSlot(CountDownTimer timer, ImageView imageView,
                      ViewGroup container, AdFragment watcher,
                      String path, String adId, String url) {
            // Unlike the show and hide methods, this path calls createAnimations without a null
            // check, so getActivity() or the static activity must be set when a slot is built.
            Activity runOn = watcher.getActivity() == null ? activity : watcher.getActivity();

            this.timer = timer;
            this.imageView = imageView;
            this.owner = watcher;
            this.path = path;
            this.adId = adId;
            this.url = url;
            container.addView(imageView);

            createAnimations(runOn);

            hide();
        }

        /**
         * Builds new animations from the current display width, both 500 ms long and held at their
         * end state. On a 1080-pixel display, slideIn moves x from 1080 to 0 and slideOut from 0
         * to -1080. When slideOut ends, the view is hidden again.
         */
        private void createAnimations(Activity runOn) {
            int pixelsX = runOn.getWindowManager().getDefaultDisplay().getWidth();

            slideIn = new TranslateAnimation(pixelsX,// fromXDelta
                    0,  // toXDelta
                    0,  // fromYDelta
                    0);// toYDelta
            slideOut = new TranslateAnimation(0,  // fromXDelta
                    -pixelsX,  // toXDelta
                    0,  // fromYDelta
                    0);// toYDelta
            slideIn.setDuration(500);
            slideOut.setDuration(500);
            slideOut.setFillAfter(true);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}

                @Override public void onAnimationEnd(Animation animation) {hide();}
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            slideIn.setFillAfter(true);
        }
    }

    /**
     * Adds one to the stored score for the path, or inserts a row with score 1 and the ad id the
     * first time the path is seen. For example, a stored "4" becomes "5". lastPath is updated even
     * for a null or empty path, which resets the duplicate check.
     */
    private void logPathScore(String adId, String path){
        if(path != null && !path.isEmpty() && !lastPath.equals(path)) {
            DataRecord dr = Database.selectFirst("logscores", "path", path);
            if(dr.has("path")){
                int score = Integer.parseInt(dr.getOrDefault("score", "0")) + 1;
                ContentValues values = new ContentValues();
                values.put("score", "" + score);
                // The where clause is built as raw SQL, so the path is quoted with
                // sqlEscapeString.
                Database.update("logscores", values, "path = " + DatabaseUtils.sqlEscapeString(dr.get("path")));
            }else{
                ContentValues values = new ContentValues();
                values.put("adid", adId);
                values.put("path", path);
                values.put("score", "1");
                Database.insert("logscores", values);
            }
        }
        lastPath = path;
    }

    public AdFragment() {}

    public static AdFragment newInstance() {
        return new AdFragment();
    }

    /**
     * Sends one "adview" event per stored row, carrying its score, then deletes every row so
     * counting starts again from zero.
     */
    private void sendLoggedScores(Context context) {
        for(DataRecord log : Database.selectAll("logscores"))
            Analytics.tracker.track("adview",
                    "ad",
                    log.get("adid"),
                    new Pair<String, String>("score",
                            log.getOrDefault("score","0")));

        Database.delete("logscores", null, null);
    }

    /**
     * Needs container resources because getBannerHeight reads the display metrics from them;
     * without them the image keeps its default layout.
     */
    private void applyBannerLayout(ImageView imgView) {
        if(container == null ||
                container.getResources() == null ||
                imgView == null) {
            return;
        }

        int height = getBannerHeight();
        ViewGroup.LayoutParams scaledLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        imgView.setLayoutParams(scaledLp);
    }

    public void loadAds(ContentUtils.AdData data) {
        View currentView = getView();
        Activity runOn = getActivity() == null ? activity : getActivity();
        if (currentView == null) {
            currentView = container;
        }

        // If slots already exist and the current event's launcherview is "slidein", nothing is
        // rebuilt and the running timers keep going.
        if (slots != null && !slots.isEmpty() &&
                Database.selectFirst("events", "id", EventSession.getInstance().getEventId())
                        .getOrDefault("launcherview", "").equals("slidein")) {
            AppLogger.LogWriter.log("AdFragment", "Ads not displayed due slidein launcher");
            return;
        }

        // Old timers are stopped before rebuilding, so their onFinish callbacks cannot rotate
        // slots that are about to be replaced.
        if (slots != null) {
            for (AdSlot slot : slots) {
                slot.timer.cancel();
            }
        }

        // there is an update but we are not yet attached
        if (getView() == null) {
            pendingAds = data;
            // With a container already set, for example by attachAds, loading goes on even without
            // a view, but the data also stays pending and is loaded again on resume.
            if (currentView == null) {
                return;
            }
        }

        // in test mode the ads already shown are kept
        if (AppLogger.testMode && slots != null) {
            return;
        }

        if (container == null) {
            AppLogger.LogWriter.log("AdFragment", "Ads not displayed due container");
            return;
        }

        // The previous slots are discarded here, and their views are removed from the container
        // just below.
        slots = new ArrayList<>();

        List adItems = data.getItems();

        container.removeAllViews();

        final int amountOfItems = adItems.size();
        for (int i = 0; i < amountOfItems; i++) {

            final ContentUtils.AdItem item = (ContentUtils.AdItem) adItems.get(i);
            // finalIndex is the next slot, wrapping around: with 3 items, slots 0, 1 and 2 advance
            // to 1, 2 and 0; with 1 item it is 0.
            final int slotIndex = i,
                    finalIndex = (i + 1) > (amountOfItems - 1) ? 0 : (i + 1);

            final ImageView imgView = new ImageView(container.getContext());

            applyBannerLayout(imgView);

            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setContentDescription(Translations.get("general_action_banner"));

            // With several ads, the url and id come from the AdSlot stored in the view's tag by
            // the timer callbacks. An empty url does nothing, and the click is tracked only when
            // the item has a path.
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    String adId;
                    if (amountOfItems > 1) {
                        AdSlot slot = (AdSlot) v.getTag();

                        url = slot.url;
                        adId = slot.adId;
                    } else {
                        url = item.getUrl();
                        adId = item.getId();
                    }

                    if (StringUtils.isEmpty(url)) {
                        return;
                    }

                    if (item.getPath() != null) {
                        Analytics.tracker.track("adclick", "ad", adId);
                    }

                    Intent in = new Intent();

                    in.putExtra("url", url);
                    in.putExtra("fromAdClick", true);

                    LinkHandler.open((FragmentActivity) runOn, url, in);
                }
            });

            // The background takes the colour of the bitmap's top-left pixel, so the space
            // FIT_CENTER leaves around the image matches its edge.
            ImageLoader.load(item.getImageUrl(), new ImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        imgView.setImageBitmap(bitmap);

                        int color = bitmap.getPixel(0, 0);
                        imgView.setBackgroundColor(color);
                    }
                }
            });

            // no slides just add the view
            if (adItems.size() == 1) {
                imgView.setTag(adItems.get(0));
                container.addView(imgView);

                // Logged once per session: the flag is set to "1" both in memory and in the ad
                // table, so later loads in the same session skip the view event.
                if (item.getLoggedThisSession().equals("0") && item.getPath() != null) {
                    logPathScore(item.getId(), item.getPath() + "/view");
                    Analytics.tracker.track("adview", "ad", item.getId());
                    item.setLoggedThisSession("1");
                    ContentValues values = new ContentValues();
                    values.put("logged_this_session", "1");
                    Database.update("ad", values, "id = " + DatabaseUtils.sqlEscapeString(item.getId()));
                }

                continue;
            } else if (adItems.size() > 1) {
                // This runs on every loop pass for multi-ad lists, but logPathScore ignores a
                // repeated path, so the first ad gains at most one view per load.
                ContentUtils.AdItem firstItem = (ContentUtils.AdItem) adItems.get(0);
                if (firstItem != null) {
                    String firstPath = firstItem.getPath();
                    if (firstPath != null) {
                        logPathScore(firstItem.getId(), firstPath + "/view");
                    }
                }
            }

            // The duration serves as both the total time and the tick interval, so each slot stays
            // on screen for its item's duration before rotating.
            CountDownTimer timer = new CountDownTimer(item.getDuration(), item.getDuration()) {

                @Override
                public void onTick(long millisUntilFinished) {
                    imgView.setTag(slots.get(slotIndex));
                }

                @Override
                public void onFinish() {
                    // Every timer is cancelled and every view hidden first, so only the next
                    // slot's timer is left running after the switch.
                    for (AdSlot s : slots) {
                        s.cancelAndHide();
                    }

                    slots.get(slotIndex).hideWithSlideOut();
                    slots.get(finalIndex).showWithSlideIn();
                    slots.get(finalIndex).startTimer();
                    currentIndex = finalIndex;
                    imgView.setTag(slots.get(finalIndex));
                }
            };

            slots.add(new AdSlot(timer, imgView, container, this,
                    item.getPath(), item.getId(),
                    item.getUrl()));
        }

        // Rotation starts only for multi-ad lists, by showing slot 0 and starting its timer.
        if (slots.size() > 1) {
            slots.get(0).show();
            slots.get(0).startTimer();
        }

        // The container and separator are hidden when the list is empty and shown otherwise.
        View sep = container.findViewById(R.id.sep);
        if (data.getItems().size() == 0) {
            container.setVisibility(View.GONE);
            if (sep != null)
                sep.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            if (sep != null)
                sep.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the activity's own container instead of the view made in onCreateView and stores the activity for
     * later animation builds.
     */
    public void attachAds(ContentUtils.AdData data, Activity activity) {
        // The container is looked up before loadAds because loadAds returns early without one;
        // startCurrent then restarts the timer at currentIndex.
        container = (ViewGroup) activity.findViewById(R.id.container);
        AdFragment.activity = activity;

        loadAds(data);
        startCurrent();
    }

    /**
     * CountDownTimer.start begins the full duration again, so a resumed ad gets its whole display
     * time.
     */
    public void startCurrent() {
        if (slots != null && slots.size() > 0) {
            slots.get(currentIndex).startTimer();
        }
    }

    /**
     * Cancels only the current slot's timer, which is the only one running during rotation.
     */
    public void stopCurrent() {
        if (slots != null && slots.size() > 0) {
            slots.get(currentIndex).pauseTimer();
        }
    }

    /**
     * On a first creation the separator starts hidden; loadAds shows it once ads exist.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (viewDetached) {
            return;
        }

        getView().findViewById(R.id.sep).setVisibility(View.GONE);
    }

    /**
     * A view can have only one parent, so a reused rootView is removed from its old one before
     * being returned. The parent passed in becomes the ad container.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (NetworkUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.ads, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewDetached = true;
        }

        this.container = container;

        return rootView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clearing the static activity makes slots built later rely on getActivity().
     */
    @Override public void onDestroyView() {
        super.onDestroyView();

        activity = null;
        rootView = null;
    }

    /**
     * Stored scores are sent before pausing, and the current timer is stopped so no rotation
     * happens while paused.
     */
    @Override public void onPause() {
        Activity t = getActivity();
        if (t != null) {
            Context appContext = t.getApplicationContext();

            if (appContext != null) {
                sendLoggedScores(appContext);
            }
        }

        super.onPause();
        stopCurrent();
    }

    /**
     * Deferred ads take priority. Otherwise new ads are requested only when the hosting activity
     * class shows ads, and then the current slot's timer restarts.
     */
    @Override public void onResume() {
        super.onResume();

        if (pendingAds != null) {
            loadAds(pendingAds);
            pendingAds = null;
        } else if(NetworkUtils.showsAds(getActivity().getClass())){
            ContentUtils.requestAds(this, "");
        }

        startCurrent();
    }

    /**
     * Re-initializes the slide animations for the new screen width
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Every slot is hidden, while timers keep running. hideWithSlideOut and showWithSlideIn
        // rebuild the animations from the current width on each call when an activity is
        // available.
        super.onConfigurationChanged(newConfig);

        Activity runOn = getActivity();

        if (slots != null && runOn != null) {
            int pixelsX = runOn.getWindowManager().getDefaultDisplay().getWidth();

            for (AdSlot slot : slots) {
                slot.slideIn.initialize(pixelsX, 0, 0, 0);
                slot.slideOut.initialize(0, -pixelsX, 0, 0);
                slot.hide();
            }
        }
    }

    /**
     * Converts 55 dp to pixels: at density 2.0 this is 110 px, doubled to 220 px in test mode.
     * container must be set before this is called.
     */
    public int getBannerHeight() {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                55f, container.getResources().getDisplayMetrics());

        if(AppLogger.testMode) {
            height *= 2f;
        }

        return height;
    }
}
