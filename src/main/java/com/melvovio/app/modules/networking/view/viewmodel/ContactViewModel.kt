package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.ContentProviderOperation
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.networking.ContactManager
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRecord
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

    /** Writes the connected contacts to a CSV file, which the screen shares. */
    fun exportEmail() = contactManager.runInBackground { contactManager.exportContacts(this) }

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>) {
        TCApplication.getInstance().contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }

    override fun exportFile(contacts: File) {
        Handler(Looper.getMainLooper()).post { callback?.get()?.onFileSaved(contacts) }
    }
}
