/*
 * On a debounced click, hides the discover info and shows the sliding layout with its content
 * fully opaque, then asks the fragment to show contacts.
 */
package app.avatar

import android.view.View
import android.widget.LinearLayout

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.utils.DebouncedClickListener
import com.melvovio.app.utils.ViewVisibility

import ids.ViewIds

class RevealContactsAction internal constructor(
    private val rootView: View,
    private val controller: ContactPanelFragment
) : DebouncedClickListener(300L) {
    override fun onDebouncedClick(v: View?) {
        ViewVisibility.hide(rootView.findViewById(ViewIds.contactsDiscoverInfo))
        ViewVisibility.show(rootView.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
        // The slide listener fades this content toward zero near the collapsed offset, so it is
        // reset to opaque here.
        val alphaValue = 1.0f
        rootView.findViewById<LinearLayout>(ViewIds.panelContent)?.alpha = alphaValue
        controller.showContacts()
    }
}
