/*
 * Drives the favourites screens reached from the "Practical info" folder, with the user logged in
 * before the app starts. open taps a tile by its text and returns the list screen it starts.
 * longPress finds a row by title across every ListView on that screen and calls the list's
 * long-click listener directly, and confirm presses the positive button of the dialog that
 * follows. Each removal is then checked in the local database and on the test backend, whose rows
 * are polled with await because the sync finishes later.
 */
package app.favorites;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.AppTest;
import app.StartTest;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.texts;

/** The user's favourites: the personal program and the conference bag, a list per type; a long press removes an item. */
@Config(qualifiers = "h1000dp")
public class FavoritesTest extends AppTest {
    @Override
    protected void beforeStart() throws Exception {
        // The hook runs for every test, so all three tests see the same logged-in user's program
        // and bag.
        logInAsAna();
    }

    /**
     * Taps the tile inside the folder screen, then turns the intent that tap started into the
     * running screen.
     */
    private Activity open(String tile) throws Exception {
        Activity folder = tile("Practical info");
        StartTest.click(folder.getWindow().getDecorView(), tile);
        return screen(nextStarted(folder));
    }

    /** Long-presses the row with the title in the screen's lists. */
    private static boolean longPress(Activity screen, String title) {
        // getChildAt only reaches rows that have views, so every row must fit on the 1000dp-high
        // screen the class is configured with.
        List<ListView> lists = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), lists);
        for (ListView list : lists) {
            for (int i = 0; i < list.getCount(); i++) {
                if (texts(list.getChildAt(i), R.id.title).contains(title)) {
                    // The listener gets position and id both as i; its return value is handed
                    // back, and false means the press was refused, as for the mandatory session.
                    return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
                }
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    /**
     * Depth-first, so lists come back in layout order; the recursion goes on inside a ListView
     * too, since it is a ViewGroup.
     */
    private static void collect(android.view.View view, List<ListView> lists) {
        if (view instanceof ListView) lists.add((ListView) view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), lists);
        }
    }

    /**
     * Waits for the dialog to show, then runs the pending main-thread tasks so it is fully set up
     * before its positive button is clicked.
     */
    private static void confirm() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theProgramListsItsItemsByTypeAndARemovalReachesTheBackend() throws Exception {
        Activity program = open("My program");
        assertEquals(Arrays.asList("Data panel", "Opening keynote", "Roadmap chat", "Helix Labs"), texts(program.getWindow().getDecorView(), R.id.title));

        // A mandatory session stays.
        assertFalse(longPress(program, "Opening keynote"));
        longPress(program, "Data panel");
        confirm();
        await(() -> texts(program.getWindow().getDecorView(), R.id.title).equals(Arrays.asList("Opening keynote", "Roadmap chat", "Helix Labs")));
        // The local row is gone as soon as the list updates, while the backend delete of pp2 is
        // awaited; pp1 with session 401 must be left alone.
        assertEquals(0, Database.count("persprog", "sessionid", "402"));
        await(() -> backend.row("persprog", "id", "pp2") == null);
        assertEquals("401", backend.row("persprog", "id", "pp1").get("sessionid"));
    }

    @Test
    public void aRemovalFromTheBagIsSyncedAsDeleted() throws Exception {
        Activity bag = open("My bag");
        assertEquals(Arrays.asList("Datavine"), texts(bag.getWindow().getDecorView(), R.id.title));
        longPress(bag, "Datavine");
        confirm();
        // The bag item is not dropped on the backend but flagged deleted, and the local row is
        // flagged synced once the upload is done.
        await(() -> "1".equals(backend.row("personal", "id", "cb1").get("deleted")));
        await(() -> "1".equals(Database.getFirst("personal", "id", "cb1").get("synced")));
    }

    @Test
    public void aListShowsItsRowsAgainWhenItsViewIsBuiltAnew() throws Exception {
        Activity program = open("My program");
        androidx.fragment.app.FragmentManager lists = ((androidx.fragment.app.FragmentActivity) program).getSupportFragmentManager()
                .findFragmentById(R.id.contentbox1).getChildFragmentManager();
        androidx.fragment.app.Fragment sessions = lists.getFragments().get(0);
        // Detaching and then attaching destroys and rebuilds the first child fragment's view;
        // commitNow makes each step finish before the next line.
        lists.beginTransaction().detach(sessions).commitNow();
        lists.beginTransaction().attach(sessions).commitNow();
        await(() -> texts(program.getWindow().getDecorView(), R.id.title).containsAll(Arrays.asList("Data panel", "Opening keynote")));
    }
}
