/*
 * Base for the contacts home screen. Subclasses supply the views, sort actions and export work
 * through the abstract members, while this class wires the adapter, live search, the order and
 * export dialogs, and contact removal. The view model's state stream drives it: onState turns each
 * value, a code string or an ApiResult, into a download view, a reload, a result callback or an
 * error. Removal goes through the selection: confirming selects the contact and hands it to
 * onContactSelected, an unmatched error code unselects every selected contact, and removeSelected
 * reports each selected contact as removed.
 */
package contacts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.avatar.ContactPanelFragment
import com.melvovio.app.BaseActivity
import com.melvovio.app.utils.ChoiceItem
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.views.ActionDialog
import com.melvovio.app.views.AlertDialogs
import localization.Translations
import repository.ApiResult
import repository.ContentSyncCallback

/**
 * The contacts home's list and menus: the adapter, search, the order and export choices, and the
 * removal of a contact, with the answers of the view model's background work.
 */
abstract class ContactBaseFragment : ContactPanelFragment(), TextWatcher, ContentSyncCallback {
    protected var contactAdapter: ContactAdapter? = null
    protected val contactsHeader: String
        get() = Translations.translate("networking_label_contacts")
    protected val otherHeader: String
        get() = Translations.translate("networking_label_sent_requests")
    protected val orderByMenuId = 1
    protected val exportMenuId = 2
    protected val settingsMenuId = 3

    abstract fun collapsePanel()
    abstract fun showDownloadView()
    abstract fun setDiscoverButtonVisible(isVisible: Boolean)
    abstract fun buildItemList(): ArrayList<Any>
    abstract fun openContactDetail(contact: DataRecord)
    abstract fun onContactClicked(contact: DataRecord)
    abstract fun showSearchResults()
    abstract fun showEmptySearch()
    abstract fun onContactSelected(contact: DataRecord)
    abstract fun exportToEmail()
    abstract fun exportToAddressBook()
    abstract fun onContactInterestAdded(contact: DataRecord)
    abstract fun onSortByName()
    abstract fun onSortByCompany()
    abstract fun onSortByRecent()
    abstract fun onSortByGroup()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDiscoverButtonVisible(true)
        // Observed with the view's lifecycle, so a new observer is added on each view creation and
        // stops with that view.
        viewModel.observeState().observe(viewLifecycleOwner) { onState(it) }
    }

    private fun onState(state: Any?) {
        // Order matters: the exact codes are tested before the prefix and suffix rules. For
        // example, ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT sets an empty discovered list
        // instead of counting as an error, and any other string not ending in _SUCCESS falls to
        // the last branch.
        when {
            state == "DOWNLOAD_REGISTRANT" -> showDownloadView()
            state == "DOWNLOAD_REGISTRANT_SUCCESS" -> viewModel.loadContacts(false)
            // For an ApiResult the success flag comes from its response code's suffix, whereas a
            // plain success string passes false.
            state is ApiResult -> onResult(state.response, state.response.endsWith("_SUCCESS"))
            // No contact found sets an empty discovered list; other discovery errors set null and
            // report the error.
            state == "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT" -> viewModel.discoveredLiveData().value = emptyList()
            state is String && state.startsWith("ERROR_DISCOVER_") -> {
                viewModel.discoveredLiveData().value = null
                onError(state)
            }
            state is String && state.endsWith("_SUCCESS") -> onResult(state, false)
            state is String -> {
                onError(state)
                // selected() returns a copy, so deselecting each contact inside the loop leaves
                // the list out of selection mode.
                contactAdapter?.selected()?.forEach { onContactUnselected(it) }
            }
        }
    }

    protected fun initAdapter(adapter: ContactAdapter) {
        adapter.listener = this
        contactAdapter = adapter
    }

    protected fun createLayoutManager(context: Context) = LinearLayoutManager(context)

    protected fun resetListState() {
        contactAdapter?.clearSelection()
    }

    protected fun redirectToLogin() = requireLogin()

    /** Asks before the contact (or the request sent to it) is removed at the server. */
    internal fun confirmRemoval(contact: DataRecord) {
        val activity = activity ?: return
        AlertDialogs.showConfirmDialog(activity, true, "", Translations.translate("networking_msg_remove_contact"),
            Translations.translate("general_alert_button_ok"), Translations.translate("general_alert_button_cancel"),
            ActionDialog.ActionDialogListener { _, dialog ->
                dialog.dismiss()
                // Selecting first puts the list in selection mode, which ignores taps until
                // something deselects the contact; onContactSelected then acts on it.
                contactAdapter?.selectContact(contact)
                onContactSelected(contact)
            }, null)
    }

    override fun removeSelected() {
        // Each selected contact is reported to onContactRemoved; the selection itself is not
        // cleared here.
        contactAdapter?.selected()?.forEach { onContactRemoved(it) }
    }

    override fun onContactUnselected(cxt: DataRecord) {
        contactAdapter?.deselectContact(cxt)
    }

    protected fun showOrderByMenu() {
        val context = context ?: return
        val orders = listOf("networking_label_sort_last_name", "networking_label_sort_company", "networking_label_sort_recent", "networking_label_sort_first_name")
        // The choice is made by the tapped index's position; any index past 2 goes to
        // onSortByGroup.
        AlertDialogs.showChoiceDialog(context, Translations.translate("networking_label_order_by"), orders.map { ChoiceItem(0, Translations.translate(it)) }) { index, _ ->
            when (index) {
                0 -> onSortByName()
                1 -> onSortByCompany()
                2 -> onSortByRecent()
                else -> onSortByGroup()
            }
        }
    }

    /** Lets the user choose where the contacts go: a CSV file to share, or the device's address book. */
    protected fun finishExport() {
        val context = context ?: return
        val targets = listOf("networking_label_export_email", "networking_label_export_address_book")
        AlertDialogs.showChoiceDialog(context, Translations.translate("networking_label_export"), targets.map { ChoiceItem(0, Translations.translate(it)) }) { index, _ ->
            if (index == 0) {
                exportToEmail()
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                exportToAddressBook()
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), ADDRESS_BOOK_REQUEST)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Export continues only when the first permission is granted; a denial or an empty result,
        // as when the request is cancelled, does nothing.
        if (requestCode == ADDRESS_BOOK_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) exportToAddressBook()
    }

    protected fun sendShareIntent(intent: Intent) {
        startActivity(Intent.createChooser(intent, Translations.translate("networking_label_export")))
    }

    protected fun showDialogFragment(activity: BaseActivity, dialog: DialogFragment) {
        dialog.show(activity.supportFragmentManager, "ContactListDialog")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val adapter = contactAdapter ?: return
        val query = s?.toString()?.trim() ?: ""
        // An empty query passes null items, which clears the filter and shows every contact;
        // otherwise the subclass's current item list is filtered, and the result picks the search
        // or the empty view.
        if (adapter.filter(query, if (query.isEmpty()) null else buildItemList())) showSearchResults() else showEmptySearch()
        activity?.invalidateOptionsMenu()
    }

    private companion object {
        const val ADDRESS_BOOK_REQUEST = 719
    }
}
