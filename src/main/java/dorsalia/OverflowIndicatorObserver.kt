package dorsalia

import androidx.recyclerview.widget.RecyclerView

import cz.intik.overflowindicator.DorsaLiaIndicator

/**
 * Adapter data observer which notifies indicator about changes in underlying data
 *
 * @property dorsaLiaIndicator indicator, which shall be notified
 */
class OverflowIndicatorObserver(
    private val dorsaLiaIndicator: DorsaLiaIndicator
) : RecyclerView.AdapterDataObserver(){
    override fun onChanged() {
        dorsaLiaIndicator.updateIndicatorsCounts()
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        dorsaLiaIndicator.updateIndicatorsCounts()
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
        dorsaLiaIndicator.updateIndicatorsCounts()
    }
}
