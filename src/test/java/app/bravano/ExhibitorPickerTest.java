/*
 * Robolectric test of the exhibitor picker for event 1001, run on a tall 1000dp screen so the
 * listed rows exist as list children. Only exhibitors placed on a map are listed, and a tap
 * finishes the screen with the chosen id.
 */
package app.bravano;

import android.app.Activity;
import android.widget.ListView;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.texts;

/** The location picker: exhibitors placed on a map, one picked for the route. */
@Config(qualifiers = "h1000dp")
public class ExhibitorPickerTest extends AppTest {
    @Test
    public void onlyExhibitorsOnAMapAreListedAndAPickReturnsItsId() throws Exception {
        Activity picker = screen("app.bravano.ExhibitorListFragment", "eventid", "1001");
        assertEquals(Arrays.asList("Datavine", "Helix Labs", "Kiosk", "Orbit"), texts(picker.getWindow().getDecorView(), R.id.title));
        ListView list = picker.findViewById(android.R.id.list);
        // Position 1 is the second title in the list; its id, 801, comes back in the result intent
        // under "id".
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("801", shadowOf(picker).getResultIntent().getStringExtra("id"));
    }
}
