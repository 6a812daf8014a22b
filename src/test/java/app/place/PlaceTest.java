/*
 * Walks the place screen, opened from its home tile, in a single test. It checks the shown name,
 * address and info rows, then the map view's text with its marker and zoom, the route offered
 * after a map tap, and the photo gallery with its pages. It ends with the share menu item and with
 * rebuilding the screen's view. Each outcome is read from a started intent or from the views after
 * idling the main looper.
 */
package app.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.AppTest;
import app.StartTest;
import start.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** The place screen: the event's place with its photos, info, social page and a map to navigate from. */
public class PlaceTest extends AppTest {
    @Test
    public void thePlaceShowsOnItsMapAndATapOffersTheRoute() throws Exception {
        Activity place = tile("Location");
        View root = place.getWindow().getDecorView();
        assertEquals(Arrays.asList("Congress Center"), texts(root, R.id.naamEvent));
        assertEquals(Arrays.asList("Harbour Street 1, Rotterdam"), texts(root, R.id.address));
        assertEquals(Arrays.asList("Photos", "Doors open at 8:00.", "Facebook"), texts(root.findViewById(R.id.container), R.id.text));

        // The map stand-in lists its markers and camera.
        TextView map = (TextView) ((ViewGroup) place.findViewById(R.id.map)).getChildAt(0);
        await(() -> map.getText().toString().equals("Congress Center (51.9,4.48)\nzoom 12.0"));
        // A tap on the map opens a dialog whose positive button starts a chooser; the chooser's
        // inner intent navigates to the address.
        map.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent chooser = nextStarted(place);
        Intent route = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("google.navigation:q=Harbour Street 1, Rotterdam", route.getData().toString());

        StartTest.click(root, "Photos");
        Intent photos = nextStarted(place);
        // Image URLs come from the backend base URL with api/ replaced by images/, and a comma
        // follows each one, including the last.
        String images = backend.url().replace("api/", "images/");
        assertEquals(images + "venue.png," + images + "floor1.png,", photos.getStringExtra("urls"));
        // The gallery pages through the set.
        Activity gallery = Start.open(photos);
        // The pager is reached as the first child of the first child of the content view, so a
        // change in the gallery's layout nesting breaks this lookup.
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) ((ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // Menu item 5782 shares, through a chooser, the place name and a directions link to the
        // address.
        shadowOf(place).clickMenuItem(5782);
        Intent share = nextStarted(place).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Congress Center\nhttps://www.google.com/maps/dir/?api=1&destination=Harbour Street 1, Rotterdam",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Its view built anew keeps the one map.
        androidx.fragment.app.FragmentManager screens = ((androidx.fragment.app.FragmentActivity) place).getSupportFragmentManager();
        androidx.fragment.app.Fragment detail = screens.findFragmentById(R.id.contentbox1);
        // Detaching and attaching the detail fragment rebuilds its view; exactly one
        // PlaceMapFragment child must remain afterwards, so the map is not added a second time.
        screens.beginTransaction().detach(detail).commitNow();
        screens.beginTransaction().attach(detail).commitNow();
        assertEquals(1, detail.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof PlaceDetailFragment.PlaceMapFragment).count());
    }
}
