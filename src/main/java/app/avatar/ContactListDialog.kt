/*
 * Shows one row per contact in a dialog with the given title. Tapping connect remembers that
 * contact in pending and asks ContactManager to send the request, passing this dialog as the
 * repository. Every value posted to state is shown as a translated alert. confirmRemoval then
 * drops pending and either rebuilds the rows or closes the dialog.
 */
package app.avatar

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import app.networking.ContactManager
import com.aventri.hfsresearch8285.R
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.views.AlertDialogs
import localization.Translations
import repository.ApiResult
import repository.StatsRepository

/** The contacts a discovery found: a request is sent to each one the user picks, who then leaves the list. */
class ContactListDialog : DialogFragment(), StatsRepository {
    override val total = MutableLiveData<Int>()
    private val state = MutableLiveData<Any>()
    private val groupedStats = MutableLiveData<MutableMap<String, List<DataRecord>>>()
    private val filteredStats = MutableLiveData<MutableMap<String, List<DataRecord>>>()
    private val contactManager = ContactManager(TCApplication.getInstance())
    private val contacts = ArrayList<DataRecord>()
    /**
     * Only the most recently tapped contact is kept, so a second tap before confirmation replaces
     * the first.
     */
    private var pending: DataRecord? = null
    private lateinit var rows: LinearLayout

    companion object {
        @JvmStatic
        fun newInstance(contacts: List<DataRecord>?, title: String, mode: Int): ContactListDialog {
            val dialog = ContactListDialog()
            // The contacts live only in this field, not in the arguments, so a dialog recreated by
            // the system starts with an empty list.
            dialog.contacts.addAll(contacts ?: emptyList())
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putInt("mode", mode)
            }
            return dialog
        }
    }

    override fun observeState(): MutableLiveData<Any> = state

    override fun getGroupedStats() = groupedStats

    override fun getFilteredStats() = filteredStats

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rows = LinearLayout(requireContext())
        rows.orientation = LinearLayout.VERTICAL
        showRows()
        state.observe(this) { result ->
            val code = if (result is ApiResult) result.response else result.toString()
            // An ApiResult supplies its response as the code, and any other value supplies its
            // text. The listener gets true only when that code ends with "_SUCCESS".
            AlertDialogs.showActionDialog(requireContext(), false, "", Translations.translate(code),
                Translations.translate("general_alert_button_ok"), ConfirmDialogListener(code.endsWith("_SUCCESS"), this))
        }
        return AlertDialog.Builder(requireContext()).setTitle(arguments?.getString("title")).setView(rows).create()
    }

    private fun showRows() {
        // Rows are rebuilt from scratch, so after a removal they match contacts exactly.
        rows.removeAllViews()
        for (contact in contacts) {
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.cell_contact_request, rows, false)
            row.findViewById<TextView>(R.id.title).text = "${contact.get("firstname")} ${contact.get("name")}"
            row.findViewById<Button>(R.id.accept).apply {
                text = Translations.translate("networking_action_connect")
                setOnClickListener {
                    pending = contact
                    contactManager.requestSendContact(this@ContactListDialog, contact)
                }
            }
            // Only connect is offered here; the deny button of the shared row layout is hidden.
            row.findViewById<Button>(R.id.deny).visibility = ViewGroup.GONE
            rows.addView(row)
        }
    }

    /** The contact the request went to leaves the list; the dialog closes with the last one. */
    fun confirmRemoval() {
        // With nothing pending, nothing changes.
        contacts.remove(pending ?: return)
        // With two contacts, the first confirmation leaves one row and the second closes the
        // dialog.
        if (contacts.isEmpty()) dismiss() else showRows()
    }
}
