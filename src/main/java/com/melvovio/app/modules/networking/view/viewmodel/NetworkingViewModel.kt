package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.networking.ContactManager
import com.melvovio.app.TCApplication
import repository.NameCallback

/** The networking settings: whether interests show, and the user's discoverability (ContactManager). */
class NetworkingViewModel(application: Application) : AndroidViewModel(application), NameCallback {
    // The running app, not the application the view-model factory kept from its first use.
    private val contactManager = ContactManager(TCApplication.getInstance())

    /** The result code of the last discoverability change. */
    val discoverableResult = MutableLiveData<String>()

    fun isInterestEnabled() = contactManager.isShowInterests

    fun isInterestShown() = contactManager.isShowInterest

    fun setShowInterest(show: Boolean) = contactManager.setShowInterest(show)

    fun setDiscoverable(allow: Boolean) = contactManager.updateDiscoverableRequest(this, allow)

    fun isDiscoverable() = contactManager.isDiscoverable(TCApplication.getInstance())

    override fun onNameChosen(name: String) {
        discoverableResult.postValue(name)
    }
}
