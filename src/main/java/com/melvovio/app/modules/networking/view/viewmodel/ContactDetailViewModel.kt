/*
 * Serves a contact's detail screen from ContactManager: the registrant, interests and moods are
 * read under the current event id, and the user's note is found by its guid. A note change is
 * saved locally on the caller's thread. It is then sent to the server on ContactManager's
 * background runner, and after that DataSync.notifyChanged is called for the user. eventId and
 * userId are read from the sessions on each use and fall back to an empty string.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.networking.ContactManager
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.EventSession
import com.melvovio.app.utils.FeatureFlags
import session.UserSession
import sync.DataSync
import java.util.UUID

/** A contact's detail: the registrant, interests, moods and the user's note on them (ContactManager). */
class ContactDetailViewModel(application: Application) : AndroidViewModel(application) {
    // The running app, not the application the view-model factory kept from its first use.
    private val contactManager = ContactManager(TCApplication.getInstance())
    /**
     * Computed on every access, so a switch of event session is seen at once; empty when the
     * session has no id.
     */
    private val eventId: String
        get() = EventSession.getInstance().id ?: ""
    private val userId: String
        get() = UserSession.getUserId(TCApplication.getInstance()) ?: ""

    fun isNotesEnabled() = FeatureFlags.isEnabled("35")

    fun isChatEnabled() = contactManager.isChatOnDetail

    fun isEmailEnabled() = contactManager.isEmailOnDetail

    fun getContact(accountId: String, contactId: String): LiveData<DataRecord> = contactManager.getRegistrantLiveData(eventId, contactId)

    fun getInterests(contactId: String) = contactManager.getInterestsForRegistrant(eventId, contactId)

    fun getMoods(contactId: String) = contactManager.getMoodsForRegistrant(eventId, contactId)

    /**
     * The guid field of the note record getNoteByType gives for this contact; may be null.
     */
    fun getNoteGuid(contactId: String): String? = contactManager.getNoteByType(contactId).get("guid")

    fun getNote(contactId: String, guid: String?): LiveData<DataRecord> = contactManager.getNoteLiveData(contactId, guid)

    /** Keeps the new note and sends it; its id. */
    fun createNote(contactId: String, text: String, guid: String): String {
        // A fresh random id, so updateNote's null check passes and the note is saved and sent
        // under it.
        val id = UUID.randomUUID().toString()
        updateNote(contactId, id, text, guid)
        return id
    }

    fun updateNote(contactId: String, noteId: String?, text: String, guid: String) {
        // Without an id nothing is saved or sent.
        val id = noteId ?: return
        // Title as firstname, space, name, e.g. "Ann Lee"; empty when the registrant LiveData
        // holds no value at this moment.
        val title = contactManager.getRegistrantLiveData(eventId, contactId).value?.let { "${it.get("firstname")} ${it.get("name")}" } ?: ""
        // Saved on the calling thread before the server call is queued.
        contactManager.saveNote(id, title, text, "registrants", contactId, userId, guid, "19")
        contactManager.runInBackground {
            contactManager.addNoteToServer(id, title, text, "registrants", contactId, userId, guid, "19")
            // Runs only after addNoteToServer returns, in the same block.
            DataSync.notifyChanged(userId)
        }
    }

    fun deleteNote(guid: String) {
        // Removal and the change notice both run on the background runner; nothing runs on the
        // caller's thread.
        contactManager.runInBackground {
            contactManager.removeNote(guid)
            DataSync.notifyChanged(userId)
        }
    }
}
