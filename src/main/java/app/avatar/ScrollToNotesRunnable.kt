/*
 * Scrolls the scroll view vertically to the notes field's top and resets horizontal scroll to 0.
 */
package app.avatar

import android.view.View
import android.widget.ScrollView
import ids.ViewIds

class ScrollToNotesRunnable internal constructor(
    private val view: View,
    private val fragment : ContactDetailFragment
) : Runnable {
    override fun run() {
        val scrollView = view.findViewById<ScrollView>(ViewIds.scrollView)
        val editTextNotes = fragment.editTextNotes
        // top is the field's offset within its own parent.
        scrollView.scrollTo(0, editTextNotes.top)
    }
}
