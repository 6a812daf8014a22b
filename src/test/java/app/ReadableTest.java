/*
 * An accessibility-style check of an event that has no colours of its own. The launcher and the
 * screen behind every tile must show no empty buttons, no blank menu items, and no text whose
 * colour is too close to its background. `faults` walks the view tree depth first, carrying the
 * nearest known opaque background colour down to each text. The test opens each tile in turn, lets
 * the screen settle for a fixed wall-clock time, and collects every fault. A single assertion at
 * the end then reports all faults together.
 */
package app;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.texts;

/** An event without its own colours: its launcher and the screens of its tiles show every text, readable. */
@Config(qualifiers = "h1000dp")
public class ReadableTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        logInAsAna();
        // Removing every `eventappearance` row leaves the event on the app's default colours.
        backend.data().get("eventappearance").clear();
    }

    /** What the screen shows wrong: an empty button or menu title, a text in its background's colour. */
    static List<String> faults(Activity activity) {
        // The view tree is checked first. After it come visible menu items that have neither an
        // icon nor a title, reported by item id.
        List<String> faults = new ArrayList<>();
        check(activity.getWindow().getDecorView(), 0, faults);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).getIcon() == null && menu.getItem(i).getTitle().toString().isEmpty()) {
                faults.add("menu item " + menu.getItem(i).getItemId());
            }
        }
        return faults;
    }

    /**
     * `background` is the colour inherited from the nearest ancestor with a plain opaque colour,
     * where 0 means unknown. Invisible views are skipped together with their whole subtree.
     */
    private static void check(View view, int background, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A plain colour is known; over any other drawable (a shape, a picture) it is not.
        if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getAlpha() == 255) {
            // Only a fully opaque `ColorDrawable` replaces the inherited colour. A translucent one
            // leaves the parent's colour in place, because the true mix is unknown.
            background = ((ColorDrawable) view.getBackground()).getColor();
        } else if (view.getBackground() != null && !(view.getBackground() instanceof ColorDrawable)) {
            background = 0;
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            TextView text = (TextView) view;
            // Views get a readable name for the report: the id's resource entry name, or class
            // name and hex id when the id has no resource entry.
            String name = view.getClass().getSimpleName() + "#" + Integer.toHexString(view.getId());
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // a generated id
            }
            // `CompoundButton`s such as check boxes and switches are exempt, since they may have
            // no text. Other buttons with blank text are faults.
            if (view instanceof Button && !(view instanceof android.widget.CompoundButton) && text.getText().toString().trim().isEmpty()) {
                faults.add("empty button " + name);
            }
            // A contrast ratio under 2:1 is a fault; white text on white scores 1.
            // `calculateContrast` requires an opaque background, which the alpha check above
            // ensures.
            if (background != 0 && text.length() > 0 && ColorUtils.calculateContrast(text.getCurrentTextColor(), background) < 2) {
                faults.add("text too close to its background's colour: " + name + " \"" + text.getText() + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            // Each child is checked against the background known at this level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) check(((ViewGroup) view).getChildAt(i), background, faults);
        }
    }

    private static void settle() {
        // The looper is driven in 100 ms steps for 1.5 real seconds, so asynchronous loads on each
        // screen can finish before it is checked.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theLauncherAndTheScreensOfItsTilesShowTheirTextsReadably() throws Exception {
        List<String> faults = new ArrayList<>();
        for (String fault : faults(launcher)) faults.add("launcher: " + fault);
        // Each tile is clicked by its title, and its screen is opened and checked. Every fault is
        // prefixed with the tile's title.
        for (String title : texts(launcher.getWindow().getDecorView(), R.id.text)) {
            StartTest.click(launcher.getWindow().getDecorView(), title);
            Activity screen = open(nextStarted(launcher));
            settle();
            for (String fault : faults(screen)) faults.add(title + ": " + fault);
        }
        assertEquals(new ArrayList<String>(), faults);
    }
}
