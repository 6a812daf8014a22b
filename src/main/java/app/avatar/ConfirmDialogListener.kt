package app.avatar

import android.view.View

import com.melvovio.app.views.ActionDialog

class ConfirmDialogListener internal constructor(
    private val remove: Boolean,
    private val dialogController: ContactListDialog
) : ActionDialog.ActionDialogListener {
    override fun onConfirm(view: View?, dialog: ActionDialog) {
        dialog.dismiss()
        if (remove) dialogController.confirmRemoval()
    }
}
