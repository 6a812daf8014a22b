/*
 * Dismisses an action dialog on click and, only when built with a true flag, runs a confirm action
 * bound to either a contact list dialog or a contact requests fragment.
 */
package app.avatar

import android.view.View

import com.melvovio.app.views.ActionDialog

class ConfirmDialogListener private constructor(
    private val confirmed: Boolean,
    private val onConfirmed: () -> Unit
) : ActionDialog.ActionDialogListener {
    internal constructor(
        remove: Boolean,
        dialogController: ContactListDialog
    ) : this(remove, { dialogController.confirmRemoval() })

    internal constructor(
        shouldRunNotify: Boolean,
        fragment: ContactRequestsFragment
    ) : this(shouldRunNotify, { fragment.runNotifyBack() })

    override fun onActionClick(view: View?, dialog: ActionDialog) {
        dialog.dismiss()
        // A false flag only closes the dialog.
        if (confirmed) onConfirmed()
    }
}
