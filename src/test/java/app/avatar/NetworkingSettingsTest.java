/*
 * Robolectric test of the networking settings screen, with a login run before the app starts. The
 * interests switch is stored on the device and read back through ContactManager. The discoverable
 * switch is sent to the fake backend and shows as on when the screen is opened again.
 */
package app.avatar;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.AppTest;
import app.networking.ContactManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.Start.await;

/** Networking settings: the interests choice is kept, discoverability goes to the backend. */
public class NetworkingSettingsTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
    }

    @Test
    public void theInterestsChoiceIsKeptAndDiscoverabilityIsSent() {
        Activity settings = screen("app.avatar.NetworkingSettingsFragment");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewInterestSetting).getVisibility());
        SwitchCompat interests = settings.findViewById(R.id.switchShowInterest);
        assertTrue(interests.isChecked());
        // Turning interests off reads back false from a new ContactManager, so the choice is
        // stored rather than held only by the screen.
        interests.performClick();
        assertFalse(new ContactManager(TCApplication.getInstance()).isShowInterest());

        SwitchCompat discoverable = settings.findViewById(R.id.switchDiscoverable);
        assertFalse(discoverable.isChecked());
        discoverable.performClick();
        // The update is asynchronous: the test waits for registrant 701's discoverable field to
        // read "1", then for the latest dialog to close before reopening the screen.
        await(() -> "1".equals(backend.row("registrants", "id", "701").get("discoverable")));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The switch shows the choice when the screen opens again.
        assertTrue(((SwitchCompat) screen("app.avatar.NetworkingSettingsFragment").findViewById(R.id.switchDiscoverable)).isChecked());
    }
}
