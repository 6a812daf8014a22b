/*
 * On any touch, posts a task that scrolls the detail screen to its notes field.
 */
package app.avatar

import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import ids.ViewIds

class ScrollOnTouchListener internal constructor(
    private val view: View,
    private val fragment : ContactDetailFragment
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        view.findViewById<ScrollView>(ViewIds.scrollView)
            .post(ScrollToNotesRunnable(view, fragment))

        // Returning false leaves the touch unconsumed, so normal handling still runs.
        return false
    }
}
