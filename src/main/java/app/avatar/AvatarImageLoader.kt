/*
 * Puts a contact's picture into a row's contactImage view, sized to that view. run reads the
 * view's measured size and forces a measurement when either side is still zero. It then passes
 * that size and the record's image URL to ImageLoader and sets an accessibility label.
 */
package app.avatar

import android.view.View
import android.widget.ImageView
import ids.ViewIds
import com.aventri.hfsresearch8285.R
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.ImageLoader
import localization.Translations

class AvatarImageLoader internal constructor(
    private val view: View,
    private val adapter: ContactRequestsFragment.ContactRequestAdapter,
    private val contact: DataRecord
) :
    Runnable {
    override fun run() {
        var width = view.findViewById<ImageView>(ViewIds.contactImage).measuredWidth
        var height = view.findViewById<ImageView>(ViewIds.contactImage).measuredHeight

        // A view not yet laid out reports 0 here, so it is measured with the adapter's
        // getScreenWidth and getScreenHeight values to get a nonzero size to request.
        if (width == 0 || height == 0) {
            view.findViewById<ImageView>(ViewIds.contactImage)
                .measure(adapter.getScreenWidth(), adapter.getScreenHeight())
            width = view.findViewById<ImageView>(ViewIds.contactImage).measuredWidth
            height = view.findViewById<ImageView>(ViewIds.contactImage).measuredHeight
        }

        ImageLoader.loadResized(
            view.findViewById<ImageView>(ViewIds.contactImage),
            contact.getString("imageurl"),
            height,
            width,
            R.drawable.ic_no_profile_picture
        )
        view.findViewById<ImageView>(ViewIds.contactImage).contentDescription =
            Translations.translate("general_label_image")
    }
}
