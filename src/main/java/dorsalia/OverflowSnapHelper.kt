package dorsalia

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

import cz.intik.overflowindicator.DorsaLiaIndicator

/**
 * Snap helper, which notifies the indicator about position change
 * @param dorsaLiaIndicator overflow indicator, which shall be notified
 */
class OverflowSnapHelper(private val dorsaLiaIndicator: DorsaLiaIndicator) :
    LinearSnapHelper(){
    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        val position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        dorsaLiaIndicator.onPageSelected(position)
        return position
    }
}
