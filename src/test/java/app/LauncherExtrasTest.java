/*
 * Robolectric tests of what surrounds the launcher: the rotating ad banner and the fullscreen ad,
 * the tile grid on a very short screen, the help screen, the toolbar colour fetched from the
 * backend and kept offline, the time-zone rules and the keyed instance cache. Each test starts
 * from the inherited `launcher` and `backend` and drives views directly. The main looper runs only
 * when a test idles it, so timed behaviour such as the banner rotation happens only at the idle
 * calls. Checks read the UI and its side effects: database rows, analytics log lines and started
 * intents.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.zone.ZoneRulesInitializer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.instancecache.KeyedInstanceCache;
import appearance.AppearanceManager;
import backend.Backend;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;
import static start.Start.texts;

/** What the launcher's host adds: ads, the theme; and the help screen, time zones, caches. */
public class LauncherExtrasTest extends AppTest {




    @Test
    public void bannerRotatesTheEventsAdsCountsViewsAndOpensTheLinkOnATap() {
        ViewGroup ads = launcher.findViewById(R.id.ad_container);
        // The ads arrive asynchronously, so the test waits for both children. Only the first ad is
        // visible at the start, and the second stays GONE until rotation.
        await(() -> ads.getChildCount() == 2);
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
        assertEquals(View.GONE, ads.getChildAt(1).getVisibility());
        // Showing the first ad records one view for it in the local `logscores` table, under the
        // path of ad 81.
        assertEquals("1", Database.getFirst("logscores", "path", "ads/81/view").get("score"));

        // Idling six seconds of virtual main-looper time runs the rotation timer, which swaps
        // which child is visible. The test passes only if the rotation interval is six seconds or
        // less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, ads.getChildAt(1).getVisibility());
        assertEquals(View.GONE, ads.getChildAt(0).getVisibility());

        // Tapping the ad now shown starts the module it links to, and the intent is flagged as
        // coming from an ad click.
        ads.getChildAt(1).performClick();
        Intent module = nextStarted(launcher);
        assertEquals("app.polls.PollsFragment", module.getStringExtra("clazz"));
        assertTrue(module.getBooleanExtra("fromAdClick", false));
    }

    @Test
    public void fullscreenAdShowsUntilClosedAndHidesTheBanner() {
        // The test waits until both ads of event 1001 are stored locally, because the fullscreen
        // screen looks up ad 81 by its id.
        await(() -> Database.count("ad", "eventid", "1001") == 2);
        Activity ad = screen("app.ad.FullscreenAdFragment", "adid", "81");
        // While the fullscreen ad covers the screen, its banner container is hidden.
        assertEquals(View.GONE, ad.findViewById(R.id.ad_container).getVisibility());
        ad.findViewById(R.id.closebutton).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h160dp")
    public void onAScreenShorterThanATileTheGridShowsARowAPageAndKeepsItsPagesWhenBuiltAnew() {
        androidx.viewpager.widget.ViewPager pages = launcher.findViewById(R.id.viewerpager);
        // Under the `h160dp` qualifier, fewer tiles fit on one page than on a normal screen, so
        // the grid spreads them over several pages.
        assertTrue(pages.getAdapter().getCount() > 1);

        androidx.fragment.app.FragmentManager screens = ((androidx.fragment.app.FragmentActivity) launcher).getSupportFragmentManager();
        androidx.fragment.app.Fragment grid = screens.findFragmentById(R.id.contentbox1);
        // Detaching and then reattaching the grid fragment rebuilds its view. `commitNow` applies
        // each transaction at once, so the following lines see the rebuilt fragment.
        screens.beginTransaction().detach(grid).commitNow();
        screens.beginTransaction().attach(grid).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager is looked up again because the rebuilt view replaces the old one, and the new
        // pager must get its adapter back.
        await(() -> ((androidx.viewpager.widget.ViewPager) launcher.findViewById(R.id.viewerpager)).getAdapter() != null);
    }

    @Test
    public void helpShowsTheTextsOfItsScreen() {
        // The `screen` extra chooses whose help texts are shown, here those of the check-in.
        Activity help = screen("app.help.HelpFragment", "screen", "checkin");
        List<String> titles = texts(help.getWindow().getDecorView(), R.id.title);
        // The first two titles are checked in order, and five titles in total are expected.
        assertEquals(Arrays.asList("Wi-Fi", "Dark places"), titles.subList(0, 2));
        assertEquals(5, titles.size());
        // The screen is logged as the check-in's help page.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("page 93/help")));
    }

    @Test
    public void themeComesFromTheBackendAndTheCacheServesOffline() throws Exception {
        // The theme loads asynchronously, so the test waits until the appearance cache holds
        // `navbarColor`.
        await(() -> AppearanceManager.getCache() != null && AppearanceManager.getCache().getMap().containsKey("navbarColor"));
        View toolbar = launcher.findViewById(R.id.toolbar);
        // The backend's six-digit hex value is applied fully opaque, which is why the expected
        // colour starts with `0xFF`.
        assertEquals(0xFF1A3C78, ((ColorDrawable) toolbar.getBackground()).getColor());

        // The backend value is changed, then the splash is run again to reload the appearance
        // before the check.
        backend.row("appearance", "controlname", "navbarColor").put("value", "8E24AA");
        Activity again = open(nextStarted(splash()));
        await(() -> "8E24AA".equals(AppearanceManager.getCache().getMap().get("navbarColor")));
        // The toolbar that is already built keeps its old colour, so the activity is recreated to
        // apply the new one.
        again.recreate();
        assertEquals(0xFF8E24AA, ((ColorDrawable) again.findViewById(R.id.toolbar).getBackground()).getColor());

        // With the backend stopped and the in-memory cache cleared, `getThemeColor` must still
        // return the new colour. The value therefore comes from a store that outlives the
        // in-memory cache.
        backend.stop();
        AppearanceManager.setCache(null);
        assertEquals(0xFF8E24AA, AppearanceManager.INSTANCE.getThemeColor("navbarColor", "1001"));
    }

    @Test
    public void timeZonesComeFromTheAppsRules() {
        LocalDateTime noon = LocalDateTime.of(2026, 7, 1, 12, 0);
        // A summer noon in New York converts to 01:00 the next day in Tokyo, 13 hours ahead. This
        // holds only if daylight-saving rules are loaded.
        assertEquals(LocalDateTime.of(2026, 7, 2, 1, 0),
                noon.atZone(ZoneId.of("America/New_York")).withZoneSameInstant(ZoneId.of("Asia/Tokyo")).toLocalDateTime());
        try {
            // ThreeTen throws `IllegalStateException` when the zone rules are already initialised,
            // so reaching the catch proves the app set them. Had it not, this call would succeed
            // and the `AssertionError` would fail the test.
            ZoneRulesInitializer.setInitializer(ZoneRulesInitializer.DO_NOTHING);
            throw new AssertionError("the app did not set the time-zone rules");
        } catch (IllegalStateException expected) {
            // set at the app's start
        }
    }

    /**
     * A minimal subclass whose constructor reference serves as the factory passed to
     * `getOrCreate`.
     */
    static class Cached extends KeyedInstanceCache {
        static KeyedInstanceCache of(String key) {
            return getOrCreate(key, Cached::new);
        }
    }

    @Test
    public void keyedInstanceCacheKeepsOneInstanceAKeyUntilCleared() {
        // The same key returns the same instance until `clearInstance` drops it; after that, a new
        // one is built.
        KeyedInstanceCache first = Cached.of("k");
        assertSame(first, Cached.of("k"));
        KeyedInstanceCache.clearInstance("k");
        assertNotSame(first, Cached.of("k"));
    }
}
