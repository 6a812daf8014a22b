package app.avatar

import android.view.View

import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel

/** A contacts screen with the discover panel, which its panel listeners and dialogs drive. */
abstract class ContactPanelFragment : BaseFragment() {
    internal abstract var viewModel: ContactViewModel

    /** Takes the selected contacts out of the list once the server has let them go. */
    abstract fun removeSelected()

    /** Opens the panel that discovers contacts. */
    abstract fun showContacts()

    abstract fun enableSlidingTouch(root: View)

    abstract fun disableSlidingTouch(root: View)

    abstract fun showDiscoverPanel()

    abstract fun hideDiscoverPanel()

    abstract fun onPanelCollapsed(view: View)
}
