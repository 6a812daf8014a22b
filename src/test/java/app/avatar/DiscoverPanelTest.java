/*
 * Robolectric test of the discover panel's timed avatar drops, driven by moving the main looper's
 * clock forward.
 */
package app.avatar;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import app.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The discover panel drops the discovered contacts' avatars one after another around its rings. */
public class DiscoverPanelTest extends AppTest {
    @Test
    public void avatarsDropInTurnAndTheTotalDelayIsHandedBack() {
        Activity host = screen("app.avatar.DiscoverPanelFragment");
        DiscoverPanelFragment panel = (DiscoverPanelFragment) ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        ViewGroup avatars = host.findViewById(R.id.avatarsContainer);
        // Three avatars are already in the container when the panel opens, before any are
        // scheduled.
        assertEquals(3, avatars.getChildCount());

        // Two records give a returned total delay of 1500 ms. The first new avatar is added by 500
        // ms and the second by 1000 ms, taking the container from 3 to 4 to 5 children.
        long delay = panel.scheduleAvatarLoads(Arrays.asList(new DataRecord(), new DataRecord()));
        assertEquals(1500, delay);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, avatars.getChildCount());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5, avatars.getChildCount());
    }
}
