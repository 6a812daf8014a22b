package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.ContentProviderOperation
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import app.networking.ContactManager
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.EventSession
import database.Database
import repository.ContentRepository
import repository.ContentSyncCallback
import java.io.File
import java.lang.ref.WeakReference

/** The networking home's data from ContactManager: the user's contacts, requests and discoveries, handed to its screen. */
class ContactViewModel(application: Application) : AndroidViewModel(application), ContentRepository {
    // The running app, not the application the view-model factory kept from its first use.
    private val contactManager = ContactManager(TCApplication.getInstance())
    private val state = MutableLiveData<Any>()
    private val groupedContacts = MutableLiveData<MutableMap<String, ArrayList<DataRecord>>>()
    private var callback: WeakReference<ContentSyncCallback>? = null

    override val items = MutableLiveData<List<DataRecord>>()
    override val filteredGroupedContacts = MutableLiveData<MutableMap<String, ArrayList<DataRecord>>>()
    override val count = MutableLiveData<Int>()

    override fun getGroupedContacts() = groupedContacts

    override fun observeState() = state

    fun attach(fragment: Fragment, callback: ContentSyncCallback) {
        this.callback = WeakReference(callback)
    }

    fun detach() {
        callback = null
    }

    /** Lets go of the screen once its lifecycle has ended. */
    fun bindLifecycle(lifecycle: Lifecycle) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) detach()
    }

    /** The connected contacts, under their order's key. */
    fun contactsLiveData() = filteredGroupedContacts

    /** The requests the user sent, under their order's key. */
    fun searchResultsLiveData() = groupedContacts

    /** The number of requests waiting for the user. */
    fun requestCountLiveData() = count

    /** The registrants the last discovery found; null when it failed. */
    fun discoveredLiveData() = items

    fun requestCount() = contactManager.getPendingCount()

    fun isInterestEnabled() = contactManager.isShowInterests

    fun isShowingInterest() = contactManager.isShowInterest

    fun isDiscoverable() = contactManager.isDiscoverable(TCApplication.getInstance())

    fun contactItems(): List<DataRecord> = contactsLiveData().value?.values?.firstOrNull()?.filterIsInstance<DataRecord>() ?: emptyList()

    fun otherItems(): List<DataRecord> = searchResultsLiveData().value?.values?.firstOrNull()?.filterIsInstance<DataRecord>() ?: emptyList()

    /**
     * The user's contacts and requests from the server; first the event's registrants with their
     * networking fields (e-mail, function, discoverable), which the event's sync does not bring.
     */
    fun loadContacts(refresh: Boolean) {
        val eventId = EventSession.getInstance().id ?: return
        if (Database.countWhere("registrant", "eventid = ? AND email IS NOT NULL", eventId) == 0) {
            state.value = "DOWNLOAD_REGISTRANT"
            contactManager.downloadRegistrants(this)
            return
        }
        if (!refresh && !contactManager.hasConnectedContacts() && contactManager.getContactsByName().isEmpty()) {
            callback?.get()?.setLoading(isDiscoverable())
        }
        contactManager.loadContactGet(this)
        contactManager.loadContactRequests(this)
    }

    fun refresh() = loadContacts(true)

    /** Discovers the event's other discoverable registrants. */
    fun refreshContacts() = contactManager.discoverContacts(this)

    fun sortByName() = sort("SORT_LAST_NAME") {
        contactManager.loadConnectedByLastName(this)
        contactManager.loadContactsByLastName(this)
    }

    fun sortByCompany() = sort("SORT_COMPANY") {
        contactManager.loadConnectedByCompany(this)
        contactManager.loadContactsByCompany(this)
    }

    fun sortByRecent() = sort("SORT_MOST_RECENT") {
        contactManager.loadConnectedByMostRecent(this)
        contactManager.loadContactsByDateConnected(this)
    }

    fun sortByGroup() = sort("SORT_FIRST_NAME") {
        contactManager.loadConnectedByFirstName(this)
        contactManager.loadContactsByFirstName(this)
    }

    /** Keeps the order for the next loads too. */
    private fun sort(sortKey: String, load: () -> Unit) {
        ContactManager.sortKey = sortKey
        ContactManager.previousSortKey = sortKey
        contactManager.runInBackground(load)
    }

    /** Removes the selected contact at the server: a connection, or a request the user sent. */
    fun selectContact(contact: DataRecord) {
        if (contact.getField("status") == "connected") contactManager.requestDeleteContact(this, contact)
        else contactManager.requestCancelContact(this, contact)
    }

    /** Reads the contact's interests into it. */
    fun addInterest(contact: DataRecord) {
        val eventId = EventSession.getInstance().id ?: return
        contact.values["interests"] = contactManager.getInterestsForRegistrant(eventId, contact.getField("id")).getField("interests")
    }

    /** Adds the connected contacts to the device's address book. */
    fun exportAddressBook() = contactManager.runInBackground {
        contactManager.addContactsToDevice(this)
        state.postValue("ERROR_EXPORT_TO_ADDRESS_BOOK_SUCCESS")
    }

    /** Writes the connected contacts to a CSV file, which the screen shares. */
    fun exportEmail() = contactManager.runInBackground { contactManager.exportContacts(this) }

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>) {
        TCApplication.getInstance().contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }

    override fun exportFile(contacts: File) {
        Handler(Looper.getMainLooper()).post { callback?.get()?.onFileSaved(contacts) }
    }
}
