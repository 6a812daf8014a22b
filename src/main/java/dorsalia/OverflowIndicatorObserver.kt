package dorsalia

import androidx.recyclerview.widget.RecyclerView

import cz.intik.overflowindicator.OverflowPagerIndicator

/**
 * Adapter data observer which notifies indicator about changes in underlying data
 *
 * @property overflowPagerIndicator indicator, which shall be notified
 */
class OverflowIndicatorObserver(
    private val overflowPagerIndicator: OverflowPagerIndicator
) : RecyclerView.AdapterDataObserver(){
    override fun onChanged() {
        overflowPagerIndicator.updateIndicatorsCounts()
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        overflowPagerIndicator.updateIndicatorsCounts()
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
        overflowPagerIndicator.updateIndicatorsCounts()
    }
}
