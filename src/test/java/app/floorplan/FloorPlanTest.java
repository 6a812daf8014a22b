package app.floorplan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import e8.Router;

import app.AppTest;
import app.StartTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** The floor plan: the map image, its markers in map units, a tap on one, routes within and across maps. */
public class FloorPlanTest extends AppTest {
    private Activity venue() throws Exception {
        Activity folder = tile("Practical info");
        StartTest.click(folder.getWindow().getDecorView(), "Venue");
        Activity map = screen(nextStarted(folder));
        await(() -> ((ImageViewTouch) map.findViewById(R.id.floorplan)).getDrawable() != null);
        return map;
    }

    private static FloorPlanFragment fragment(Activity map) {
        for (Object fragment : ((FragmentActivity) map).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FloorPlanFragment) return (FloorPlanFragment) fragment;
        }
        return null;
    }

    /** Picks the exhibitor as the route's start (101) or end (102), as the location picker returns it. */
    private static void pick(Activity map, int requestCode, String exhibitorId) {
        fragment(map).onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("id", exhibitorId));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapOnTheMapMarksTheNearestExhibitorAtItsPlace() throws Exception {
        Activity map = venue();
        ImageViewTouch image = map.findViewById(R.id.floorplan);
        // Map 1 is 300 map units high and its image 150 px: Helix Labs at (120, 80) is image pixel (60, 40).
        Matrix matrix = image.getImageViewMatrix();
        float[] helix = {60, 40};
        matrix.mapPoints(helix);
        tap(image, helix[0] + 3, helix[1] + 3);
        ViewGroup markers = map.findViewById(R.id.markerscontainer);
        await(() -> markers.getChildCount() == 1);
        View marker = markers.getChildAt(0);
        assertEquals("Helix Labs", ((TextView) ((ViewGroup) marker).getChildAt(0)).getText().toString());
        // Tapped, the marker is centred on: it stays on its point as the image moves.
        image.getImageViewMatrix().mapPoints(helix, new float[]{60, 40});
        assertEquals(helix[0], marker.getTranslationX() + marker.getMeasuredWidth() / 2f, 1);
        assertEquals(helix[1], marker.getTranslationY() + marker.getMeasuredHeight(), 1);

        // The first floor stands on the ground floor at (380, 20): a tap there opens it.
        float[] stairs = new float[2];
        image.getImageViewMatrix().mapPoints(stairs, new float[]{190, 10});
        tap(image, stairs[0], stairs[1]);
        Intent upstairs = nextStarted(map);
        assertEquals("2", upstairs.getStringExtra("mapid"));
        assertEquals("First floor", upstairs.getStringExtra("title"));
    }

    @Test
    public void theNextZoomLevelsImageWithMorePixelsShowsTheSamePlaceAtTheSameSizeWithItsMarkersAndTaps() throws Exception {
        android.content.ContentValues level = new android.content.ContentValues();
        level.put("id", "z1");
        level.put("eventid", "1001");
        level.put("mapid", "1");
        level.put("zoomlevel", "150");
        // The same plan as the base image (200 x 150) at 400 x 300: Helix Labs' pixel (60, 40) is (120, 80) there.
        level.put("imageurl", backend.url().replace("api/", "images/floor1-400.png"));
        database.Database.insert("mapv2", level);
        Activity map = venue();
        ImageViewTouch image = map.findViewById(R.id.floorplan);
        android.graphics.drawable.Drawable base = image.getDrawable();
        // The screen is laid out first, with the event's two ad banners, which come in on their own
        // below the map: a layout that resizes the image takes the zoom back to the fit.
        ViewGroup ads = map.findViewById(R.id.ad_container);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            return ads.getChildCount() == 2 && !map.getWindow().getDecorView().isLayoutRequested();
        });
        image.zoomTo(2f, 0);
        // Task by task, Helix Labs' pixel as the zoomed base image shows it, up to the task that
        // swaps in the next level's image (its load may end in the same frame as the zoom).
        float[] shown = new float[2];
        float scale = 0;
        long end = System.currentTimeMillis() + 20000;
        while (image.getDrawable() == base) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            image.getImageViewMatrix().mapPoints(shown, new float[]{60, 40});
            scale = image.getScale();
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2f, scale, 0.01f);
        // Once the new image is laid out (in a frame that may be due later), Helix Labs' pixel is
        // where it was.
        float[] swapped = new float[2];
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            image.getImageViewMatrix().mapPoints(swapped, new float[]{120, 80});
            return Math.abs(shown[0] - swapped[0]) < 1 && Math.abs(shown[1] - swapped[1]) < 1;
        });

        tap(image, swapped[0] + 3, swapped[1] + 3);
        ViewGroup markers = map.findViewById(R.id.markerscontainer);
        await(() -> markers.getChildCount() == 1);
        View marker = markers.getChildAt(0);
        assertEquals("Helix Labs", ((TextView) ((ViewGroup) marker).getChildAt(0)).getText().toString());
        // The map scrolls to centre the exhibitor; the marker stands on its spot as the image shows it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        float[] spot = new float[2];
        image.getImageViewMatrix().mapPoints(spot, new float[]{120, 80});
        assertEquals(spot[0], marker.getTranslationX() + marker.getMeasuredWidth() / 2f, 1);
        assertEquals(spot[1], marker.getTranslationY() + marker.getMeasuredHeight(), 1);

        // A pause drops the image a second later; the resume loads the level's image at the same place.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(null, image.getDrawable());
        // As the system resumes an activity: its fragments resume after onResume, in onPostResume.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(map, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "test"));
        float[] reloaded = new float[2];
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            if (image.getDrawable() == null) return false;
            image.getImageViewMatrix().mapPoints(reloaded, new float[]{120, 80});
            return Math.abs(spot[0] - reloaded[0]) < 1 && Math.abs(spot[1] - reloaded[1]) < 1;
        });
        assertEquals(spot[0], marker.getTranslationX() + marker.getMeasuredWidth() / 2f, 1);
        assertEquals(spot[1], marker.getTranslationY() + marker.getMeasuredHeight(), 1);
    }

    @Test
    public void aRouteOnOneMapGetsBothPinsAndOneToAnotherMapAnArrowThatOpensIt() throws Exception {
        Activity map = venue();
        pick(map, 101, "801");
        pick(map, 102, "803");
        assertEquals(Arrays.asList("Helix Labs"), texts(map.getWindow().getDecorView(), R.id.start));
        map.findViewById(R.id.navigate).performClick();
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.routeacontainer)).getChildCount());
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.routebcontainer)).getChildCount());

        // A cleared end is no longer routed to.
        map.findViewById(R.id.clearEnd).performClick();
        map.findViewById(R.id.navigate).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("No route was found."));
        assertEquals(0, ((ViewGroup) map.findViewById(R.id.routebcontainer)).getChildCount());
        ShadowDialog.getLatestDialog().dismiss();

        pick(map, 102, "804");
        map.findViewById(R.id.navigate).performClick();
        ViewGroup arrow = map.findViewById(R.id.routebcontainer);
        assertEquals(1, arrow.getChildCount());
        arrow.getChildAt(0).performClick();
        Intent upstairs = nextStarted(map);
        assertEquals("2", upstairs.getStringExtra("mapid"));
        assertEquals("801", upstairs.getStringExtra("startId"));
        assertEquals("804", upstairs.getStringExtra("endId"));
    }

    @Test
    public void anExhibitorThatNoPathReachesGetsTheNoRouteMessage() throws Exception {
        Activity map = venue();
        pick(map, 101, "805");
        pick(map, 102, "803");
        map.findViewById(R.id.navigate).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("No route was found."));
        assertEquals(0, ((ViewGroup) map.findViewById(R.id.routeacontainer)).getChildCount());
    }

    @Test
    public void theRouteTakesTheShortestChainOfPathsAcrossMaps() {
        Router router = new Router("1", "1001");
        router.init(launcher, () -> { });
        await(router::isReady);
        router.setStart(new Router.Node("p1", "1", "120", "100"));
        List<String> ids = new ArrayList<>();
        for (Router.Node node : router.findRoute(new Router.Node("p6", "2", "250", "140"))) ids.add(node.id);
        // p1-p3-p2 is shorter than the way round by p7.
        assertEquals(Arrays.asList("p1", "p3", "p2", "p4", "p5", "p6"), ids);
    }
}
