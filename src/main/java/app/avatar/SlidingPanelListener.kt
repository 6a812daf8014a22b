/*
 * Ties a sliding-up panel to the contact panel fragment. During a slide it fades the content in
 * and cross-fades the two icons. Expanded or anchored switches the fragment into discover mode and
 * refreshes contacts; every other state reverses that mode.
 */
package app.avatar

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.utils.ScreenUtils

import ids.ViewIds

import kotlin.math.pow

class SlidingPanelListener internal constructor(
    private val rootView: View,
    private val controller: ContactPanelFragment
) : SlidingUpPanelLayout.PanelSlideListener {
    override fun onPanelSlide(view: View, slideOffset: Float) {
        // The panel content fades in over the first 15% of the slide
        if (slideOffset <= 0.15) {
            // The 0.3 power front-loads the fade: offset 0.0375 gives ratio 0.25 and alpha about
            // 0.66, and offset 0.15 gives 1.
            view.findViewById<LinearLayout>(ViewIds.panelContent)?.alpha =
                (slideOffset / 0.15).pow(0.3).toFloat()
        } else {
            view.findViewById<LinearLayout>(ViewIds.panelContent)?.alpha = 1.0f
        }
        // The icons cross-fade linearly: at offset 0.4 the expanded icon has alpha 0.4 and the
        // collapsed one 0.6.
        view.findViewById<ImageView>(ViewIds.panelIconExpanded)?.alpha = slideOffset
        view.findViewById<ImageView>(ViewIds.panelIconCollapsed)?.alpha = 1 - slideOffset
    }

    override fun onPanelStateChanged(
        panel: View,
        previousState: SlidingUpPanelLayout.PanelState,
        newState: SlidingUpPanelLayout.PanelState
    ) {
        when (newState) {
            SlidingUpPanelLayout.PanelState.EXPANDED, SlidingUpPanelLayout.PanelState.ANCHORED -> {
                ScreenUtils.hideKeyboard(rootView)
                controller.disableSlidingTouch(rootView)
                controller.showDiscoverPanel()
                controller.viewModel.refreshContacts()
            }
            SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                // Once the fragment is detached, hiding the discover panel is skipped, but the
                // touch and collapse calls still run.
                if (controller.isAdded) controller.hideDiscoverPanel()
                controller.enableSlidingTouch(rootView)
                controller.onPanelCollapsed(rootView)
            }
            else -> {
                if (controller.isAdded) controller.hideDiscoverPanel()
                controller.enableSlidingTouch(rootView)
                controller.onPanelCollapsed(rootView)
            }
        }
    }
}
