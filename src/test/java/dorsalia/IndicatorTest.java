/*
 * Checks that a dot indicator attached to a horizontal list follows the adapter's item count and
 * the page a snap lands on. A three-method adapter reads a mutable list of strings. The indicator
 * must report 2 right after attaching. An OverflowIndicatorObserver registered on the adapter must
 * carry the change to 3 after notifyDataSetChanged. An OverflowSnapHelper on the same list must
 * hand the page it snaps to on to the indicator.
 */
package dorsalia;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.intik.overflowindicator.OverflowPagerIndicator;

import static org.junit.Assert.assertEquals;

/** The page indicator follows its list's items through the observer and its page through the snap helper. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorTest {
    @Test
    public void theObserverCountsTheItemsAndTheSnapHelperSelectsThePage() {
        // Mutable, so adding an item changes getItemCount without a new adapter.
        final List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        RecyclerView list = new RecyclerView(TCApplication.getInstance());
        LinearLayoutManager layout = new LinearLayoutManager(TCApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false);
        list.setLayoutManager(layout);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View page = new View(parent.getContext());
                // Each 100 by 100 page exactly fills the 100-pixel list measured below.
                page.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(page) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return items.size();
            }
        };
        // The adapter is set before the indicator attaches, so its first count can already be 2.
        list.setAdapter(adapter);
        OverflowPagerIndicator indicator = new OverflowPagerIndicator(TCApplication.getInstance(), null);
        indicator.attachToRecyclerView(list);
        adapter.registerAdapterDataObserver(new OverflowIndicatorObserver(indicator));
        assertEquals(2, indicator.getCount());

        items.add("c");
        adapter.notifyDataSetChanged();
        assertEquals(3, indicator.getCount());

        OverflowSnapHelper snap = new OverflowSnapHelper(indicator);
        snap.attachToRecyclerView(list);
        // Measured and laid out by hand, so the layout manager has child views when asked for a
        // snap position.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        // A fling of 1000 px/s to the right; the expected target, 2, is the last item, and the
        // indicator must then report the same index.
        assertEquals(2, snap.findTargetSnapPosition(layout, 1000, 0));
        assertEquals(2, indicator.getSelected());
    }
}
