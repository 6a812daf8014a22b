package dorsalia

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

import cz.intik.overflowindicator.OverflowPagerIndicator

/**
 * Snap helper, which notifies the indicator about position change
 * @param overflowPagerIndicator overflow indicator, which shall be notified
 */
class OverflowSnapHelper(private val overflowPagerIndicator: OverflowPagerIndicator) :
    LinearSnapHelper(){
    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        val position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        overflowPagerIndicator.onPageSelected(position)
        return position
    }
}
