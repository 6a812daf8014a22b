/*
 * Dismisses the action dialog on click, then removes the fragment's selected items only if
 * constructed with remove set to true.
 */
package app.avatar

import android.view.View

import com.melvovio.app.views.ActionDialog

class DialogConfirmListener internal constructor(
    private val remove: Boolean,
    private val controller: ContactPanelFragment
) : ActionDialog.ActionDialogListener {
    override fun onActionClick(view: View?, dialog: ActionDialog) {
        dialog.dismiss()
        if (remove) controller.removeSelected()
    }
}
