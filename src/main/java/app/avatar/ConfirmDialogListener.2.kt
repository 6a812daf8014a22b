package app.avatar

import android.view.View
import com.melvovio.app.views.ActionDialog

class ConfirmDialogListener internal constructor(
    private val shouldRunNotify: Boolean,
    private val fragment: ContactRequestsFragment
) :
    ActionDialog.ActionDialogListener {
    override fun onConfirm(view: View?, dialog: ActionDialog) {
        dialog.dismiss()

        if (shouldRunNotify) {
            fragment.runNotifyBack()
        }
    }
}
