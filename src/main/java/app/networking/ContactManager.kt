/*
 * Manages networking contacts for the current event: it reads registrants, contact requests and
 * connections from the local Database, exchanges them with the networking server through
 * ApiClient, and posts outcomes into repository LiveData. Server work runs as BackgroundTaskUtil
 * tasks: a public request method stores its caller in resultCallback and starts a task id,
 * executeTask maps that id to a private worker that calls the API and syncs the reply into local
 * tables, and onTaskResult maps the same id to a deliver method that posts the outcome or a fresh
 * query. Workers return ERROR_ prefixed status strings, ApiResult objects or contact lists, so
 * each deliver method branches on the repository type and the result's runtime type. The
 * companion's sortKey and previousSortKey are shared by every instance and pick both the ordering
 * column and the map key of grouped lists. Settings come from the event's networkingSettings row,
 * feature flags and the NETWORKING_PREFERENCE shared preferences.
 */
package app.networking

import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.location.Location
import android.provider.ContactsContract
import androidx.lifecycle.LiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.AppLogger
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.ContactExporter
import com.melvovio.app.utils.DbSyncUtil
import com.melvovio.app.utils.EventSession as Event
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.PreferenceUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.DataRecord as TCObject
import com.opencsv.CSVWriter as CsvWriter
import database.Database
import repository.ApiResult
import repository.ContentRepository
import repository.ListRepository
import repository.NameCallback
import repository.Repository
import repository.StateRepository
import repository.StatsRepository
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import session.UserSession
import sync.RegistrantStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Acts as the BackgroundTaskUtil.Task for every task id it starts, and keeps only the application
 * context rather than any caller's context.
 */
class ContactManager(application: Application) : BackgroundTaskUtil.Task {
    /**
     * Single delivery slot shared by all task ids: each request method that starts a task
     * overwrites it, so the repository of the latest registering request receives the next
     * delivery whose type check it passes. Being weak, a repository that has been collected just
     * gets nothing; being lateinit, it is unset until the first registering request.
     */
    private lateinit var resultCallback: WeakReference<Repository>
    private val context: Context = application.applicationContext
    /**
     * Serial executor used only by runInBackground, so submitted blocks run one at a time in
     * submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Networking counts as enabled only when both feature checks pass; either one off disables it.
     */
    val isNetworkingEnabled: Boolean
        get() = FeatureFlags.isEnabled("35") && FeatureFlags.isModuleEnabled("100")

    val isFirstLaunch: Boolean
        get() {
            // Without a preferences object this reports false; with one, an unset key reads as
            // true, so a fresh install counts as a first launch until setFirstLaunch(false) is
            // called.
            val prefs = PreferenceUtils.getPreferences(context, "NETWORKING_PREFERENCE") ?: return false
            return prefs.getBoolean("NETWORKING_PREFERENCE_FIRST_LAUNCH", true)
        }

    val isChatOnDetail: Boolean
        get() {
            // With no current event id the chat button is hidden without touching the database.
            val eventId = Event.getInstance().id ?: return false
            // Chat shows only when three conditions hold: the event's showchatondetail setting (on
            // when the row or key is missing), the chat feature flag, and the messaging settings'
            // enablechat (off when missing).
            return Database.getFirstObject("networkingSettings", "eventid", eventId)
                .get("showchatondetail", "1") == "1"
                    && FeatureFlags.isEnabled("101")
                    && Database.getFirstObject("messagingsettings", "eventid", eventId).get("enablechat", "0") == "1"
        }

    val isEmailOnDetail: Boolean
        get() {
            // A missing settings row or key falls back to "1", so email shows unless the server
            // stored some other value such as "0".
            val eventId = Event.getInstance().id ?: return false
            return Database.getFirstObject("networkingSettings", "eventid", eventId)
                .get("showemailondetail", "1") == "1"
        }

    val isShowInterests: Boolean
        get() {
            // Same fallback as the email setting: interests show unless the event row holds a
            // value other than "1".
            val eventId = Event.getInstance().id ?: return false
            return Database.getFirstObject("networkingSettings", "eventid", eventId)
                .get("showinterests", "1") == "1"
        }

    val isDefaultDiscoverable: Boolean
        get() {
            // Unlike the other settings this falls back to "0", so discoverability is off unless
            // the server explicitly sends "1".
            val eventId = Event.getInstance().id ?: return false
            return Database.getFirstObject("networkingSettings", "eventid", eventId)
                .get("defaultdiscoverable", "0") == "1"
        }

    val isShowInterest: Boolean
        get() {
            // The user's own interest toggle, stored locally by setShowInterest; it defaults to
            // shown when never set and to false when preferences are unavailable.
            val prefs = PreferenceUtils.getPreferences(context, "NETWORKING_PREFERENCE") ?: return false
            return prefs.getBoolean("NETWORKING_PREFERENCE_SHOW_INTEREST", true)
        }

    /**
     * Interests appear only when both the event setting and the user's local toggle allow them.
     */
    val shouldShowInterests: Boolean
        get() = isShowInterests && isShowInterest

    /**
     * Reads the signed-in registrant's isdiscoverable column, defaulting to "0";
     * updateDiscoverableFlag writes that column after the server confirms a change.
     */
    fun isDiscoverable(context: Context): Boolean {
        return UserSession.getRegistrant(context).get("isdiscoverable", "0") == "1"
    }

    override fun getContext(): Context {
        return context
    }

    /**
     * Routes each finished task to its deliver method using the same ids as executeTask. Null
     * results are dropped for tasks whose deliver method needs a value, while
     * TASK_GET_CONTACT_REQUEST ignores the result entirely and re-reads the database, so its
     * deliveries happen even when the fetch failed.
     */
    override fun onTaskResult(taskId: String, result: Any?) {
        when (taskId) {
            "TASK_DENY_REQUEST" -> {
                if (result == null) return
                deliverDenyResult(result)
            }
            "TASK_GET_BADGE_ID" -> {
                if (result == null) return
                deliverBadgeIdResult(result)
            }
            "TASK_DELETE_CONTACT" -> {
                if (result == null) return
                deliverDeleteResult(result)
            }
            "TASK_GET_CONTACT_REQUEST" -> deliverPendingContacts()
            "TASK_CANCEL_REQUEST" -> {
                if (result == null) return
                deliverCancelResult(result)
            }
            "TASK_UPLOAD_CONTACT_EXCHANGE_DATA" -> {
                if (result == null) return
                deliverUploadResult(result)
            }
            "TASK_ACCEPT_REQUEST" -> {
                if (result == null) return
                deliverAcceptResult(result)
            }
            "TASK_UPDATE_DISCOVERABLE" -> deliverDiscoverableResult(result as String)
            "TASK_DISCOVER_CONTACT_FOR_EVENT" -> deliverDiscoverResult(result)
            "TASK_DOWNLOAD_REGISTRANT" -> deliverDownloadResult(result)
            "TASK_SENT_REQUEST" -> {
                if (result == null) return
                deliverSentResult(result)
            }
            "TASK_DISCOVER_CONTACT_FOR_BADGES" -> deliverBadgesResult(result)
            "TASK_CONTACT_GET" -> deliverContactsGet(result)
        }
    }

    /**
     * Failure reporting only reaches a ContentRepository; any other registered repository type
     * gets no error state. The initialization check covers an error before any request has
     * registered a callback.
     */
    override fun onTaskError(taskId: String, error: Any?) {
        if (!::resultCallback.isInitialized) return
        val repository = resultCallback.get() ?: return
        if (repository is ContentRepository)
            repository.observeState().postValue("ERROR_UNKNOWN")
    }

    override fun onTaskProgress(message: String) {
        // no-op
    }

    /**
     * Maps each task id to its worker and casts inputData to the type that id expects: a TCObject
     * contact, an ApiResult, a Boolean or a list of badge id strings. An unknown id yields null,
     * which no onTaskResult branch handles.
     */
    override fun executeTask(taskId: String, inputData: Any?): Any? {
        return when (taskId) {
            "TASK_DENY_REQUEST" -> denyRequest(inputData as TCObject)
            "TASK_DELETE_CONTACT" -> deleteContact(inputData as TCObject)
            "TASK_GET_CONTACT_REQUEST" -> fetchContactRequests()
            "TASK_CANCEL_REQUEST" -> cancelRequest(inputData as TCObject)
            "TASK_UPLOAD_CONTACT_EXCHANGE_DATA" -> uploadContactExchangeData(inputData as ApiResult)
            "TASK_ACCEPT_REQUEST" -> acceptRequest(inputData as TCObject)
            "TASK_UPDATE_DISCOVERABLE" -> updateDiscoverable(inputData as Boolean)
            "TASK_DISCOVER_CONTACT_FOR_EVENT" -> discoverContactsForEvent()
            "TASK_DOWNLOAD_REGISTRANT" -> downloadRegistrant()
            "TASK_SENT_REQUEST" -> sendRequest(inputData as TCObject)
            "TASK_DISCOVER_CONTACT_FOR_BADGES" -> discoverContactsForBadges(inputData as List<String>)
            "TASK_CONTACT_GET" -> storeContacts()
            else -> null
        }
    }

    /**
     * Returns contacts whose status is "sent", ordered by the name column; with no current event
     * the list is empty.
     */
    fun getContactsByName(): ArrayList<TCObject> {
        val eventId = Event.getInstance().id ?: return ArrayList(0)
        return getContactsOrdered(eventId, "sent", "name") as ArrayList<TCObject>
    }

    fun getConnectedContacts(): List<TCObject> {
        val eventId = Event.getInstance().id ?: return emptyList()
        // Goes through getContacts, so ordering follows the shared sortKey and previousSortKey is
        // updated as a side effect.
        return getContacts(eventId, "connected")
    }

    fun getPendingCount(): Int {
        val eventId = Event.getInstance().id ?: return 0
        // Counts pending contact rows for the current event; 0 when no event is selected.
        return Database.count(
            "contacts",
            "eventid=? AND status=?",
            arrayOf(eventId, "pending")
        )
    }

    fun hasConnectedContacts(): Boolean {
        val eventId = Event.getInstance().id ?: return false
        // True as soon as one connected row exists for the current event.
        return Database.count("contacts", "eventid=? AND status=?", arrayOf(eventId, "connected")) > 0
    }

    fun getConnectedContactsByName(): ArrayList<TCObject> {
        val eventId = Event.getInstance().id ?: return ArrayList(0)
        return getContactsOrdered(eventId, "connected", "name") as ArrayList<TCObject>
    }

    fun getBadgeContactsByName(): ArrayList<TCObject> {
        val currentEventId = Event.getInstance().id ?: return ArrayList(0)
        // Registrants whose temporary-contact status is "BADGE", ordered by the name column.
        return getRegistrantsSorted(currentEventId, "BADGE", "name") as ArrayList<TCObject>
    }

    fun getRegistrantsByName(): ArrayList<TCObject> {
        val eventId = Event.getInstance().id ?: return ArrayList(0)
        // The "EVENT" type skips the status filter in getRegistrantsSorted, so this lists every
        // discovered registrant except the signed-in user.
        return getRegistrantsSorted(eventId, "EVENT", "name") as ArrayList<TCObject>
    }

    /**
     * Returns a one-off LiveData snapshot: it is filled once from the query and not refreshed when
     * the registrant row changes. Both ids pass through sqlEscapeString, which quotes them for the
     * SQL text; with no match the value is an empty TCObject.
     */
    fun getRegistrantLiveData(eventId: String, registrantId: String): LiveData<TCObject> {
        var attendeeInfo = TCObject()
        val attendeeList = Database.rawQuery(
                "select * from registrant where (registrant.id == "
                        + DatabaseUtils.sqlEscapeString(registrantId)
                        + " AND registrant.eventid == "
                        + DatabaseUtils.sqlEscapeString(eventId)
                        + ")"
        )
        if (!attendeeList.isEmpty()) {
            attendeeInfo = attendeeList[0]
        }
        return androidx.lifecycle.MutableLiveData(attendeeInfo)
    }

    fun getInterestsForRegistrant(eventId: String, registrantId: String): TCObject {
        val id = DatabaseUtils.sqlEscapeString(registrantId)
        val event = DatabaseUtils.sqlEscapeString(eventId)
        // GROUP_CONCAT joins the registrant's non-deleted interest names with commas into one
        // column named interests; as an aggregate it yields a row even with no matches, with
        // interests NULL, so callers should read the column with a default.
        val list = Database.rawQuery("SELECT GROUP_CONCAT(name)AS interests FROM (SELECT * FROM interests where registrantid =$id AND isdeleted = '0' AND eventid=$event)")
        return if (!list.isEmpty()) {
            list[0]
        } else TCObject()

    }

    fun getMoodsForRegistrant(eventId: String, registrantId: String): TCObject {
        val id = DatabaseUtils.sqlEscapeString(registrantId)
        val event = DatabaseUtils.sqlEscapeString(eventId)
        // Same shape as the interests query but over the mood table, producing a comma-joined
        // column named moods.
        val list = Database.rawQuery("SELECT GROUP_CONCAT(name)AS moods FROM (SELECT * FROM mood where registrantid =$id  AND isdeleted = '0' AND eventid=$event) ")
        return if (!list.isEmpty()) {
            list[0]
        } else TCObject()

    }

    fun getNoteLiveData(typeid: String, guid: String?): LiveData<TCObject> {
        return androidx.lifecycle.MutableLiveData(
                Database.getFirstObject(
                        "note",
                        "typeid ='$typeid' AND type like 'registrant%' AND guid ='$guid' AND eventid",
                        Event.getInstance().id
                )
        )
    }

    /**
     * Posts a one-entry map whose key names the sort, here "sent" contacts by company to
     * getGroupedContacts; sortKey is neither read nor changed.
     */
    fun loadContactsByCompany(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_COMPANY"] = getContactsOrdered(eventId, "sent", "company") as ArrayList<TCObject>
        repository.getGroupedContacts().postValue(registrants)
    }

    /**
     * The name column serves as the last name, so SORT_LAST_NAME orders by it.
     */
    fun loadContactsByLastName(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_LAST_NAME"] = getContactsOrdered(eventId, "sent", "name") as ArrayList<TCObject>
        repository.getGroupedContacts().postValue(registrants)
    }

    fun loadContactsByFirstName(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_FIRST_NAME"] = getContactsOrdered(eventId, "sent", "firstname") as ArrayList<TCObject>
        repository.getGroupedContacts().postValue(registrants)
    }

    /**
     * SORT_MOST_RECENT orders by dateconnected ascending, with rows lacking a date placed last by
     * queryContacts.
     */
    fun loadContactsByDateConnected(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_MOST_RECENT"] = getContactsOrdered(eventId, "sent", "dateconnected") as ArrayList<TCObject>
        repository.getGroupedContacts().postValue(registrants)
    }

    /**
     * Connected-contact lists go to filteredGroupedContacts, while the "sent" variants above post
     * to getGroupedContacts.
     */
    fun loadConnectedByCompany(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_COMPANY"] = getContactsOrdered(eventId, "connected", "company") as ArrayList<TCObject>
        repository.filteredGroupedContacts.postValue(registrants)
    }

    fun loadConnectedByFirstName(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_FIRST_NAME"] = getContactsOrdered(eventId, "connected", "firstname") as ArrayList<TCObject>
        repository.filteredGroupedContacts.postValue(registrants)
    }

    fun loadConnectedByMostRecent(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_MOST_RECENT"] = getContactsOrdered(eventId, "connected", "dateconnected") as ArrayList<TCObject>
        repository.filteredGroupedContacts.postValue(registrants)
    }

    fun loadConnectedByLastName(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        val registrants = hashMapOf<String, ArrayList<TCObject>>()
        registrants["SORT_LAST_NAME"] = getContactsOrdered(eventId, "connected", "name") as ArrayList<TCObject>
        repository.filteredGroupedContacts.postValue(registrants)
    }

    /**
     * Exports the current event's connected contacts as CSV; a null file means writing failed and
     * is reported as ERROR_EXPORT_TO_EMAIL instead of handing a file over.
     */
    fun exportContacts(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        // Rows are built with email on and phone off, and the same two flags must be passed here
        // so the header chosen in exportContactsToEmail lines up with the row columns.
        val file = exportContactsToEmail(toRows(getContacts(eventId, "connected")), true, false)
        if (file == null) {
            repository.observeState().postValue("ERROR_EXPORT_TO_EMAIL")
        } else {
            repository.exportFile(file)
        }
    }

    /**
     * Skips the start while a download is running; in that case the callback is not replaced, so
     * the earlier caller receives the running task's result.
     */
    fun downloadRegistrants(callBack: ContentRepository) {
        if (BackgroundTaskUtil.isRunning("TASK_DOWNLOAD_REGISTRANT")) {
            AppLogger.LogWriter.log("Networking", "Download registrant already going on")
        } else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.start(this, "TASK_DOWNLOAD_REGISTRANT", null)
        }
    }

    /**
     * Badge lists go to getFilteredStats, whereas event-wide registrant lists below go to
     * getGroupedStats.
     */
    fun loadBadgesByDate(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val results = hashMapOf<String, List<TCObject>>()
        results["SORT_MOST_RECENT"] = getRegistrantsSorted(eventId, "BADGE", "dateconnected")
        repository.getFilteredStats().postValue(results)
    }

    fun loadBadgesByCompany(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val results = hashMapOf<String, List<TCObject>>()
        results["SORT_COMPANY"] = getRegistrantsSorted(eventId, "BADGE", "company")
        repository.getFilteredStats().postValue(results)
    }

    fun loadBadgesByLastName(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val results = hashMapOf<String, List<TCObject>>()
        results["SORT_LAST_NAME"] = getRegistrantsSorted(eventId, "BADGE", "name")
        repository.getFilteredStats().postValue(results)
    }

    fun loadBadgesByFirstName(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val results = hashMapOf<String, List<TCObject>>()
        results["SORT_FIRST_NAME"] = getRegistrantsSorted(eventId, "BADGE", "firstname")
        repository.getFilteredStats().postValue(results)
    }

    /**
     * Shares its task id with discoverRegistrants, so a discovery started from either side blocks
     * the other; deliverDiscoverResult then posts to items for a ContentRepository or to grouped
     * stats for a StatsRepository.
     */
    fun discoverContacts(repository: ContentRepository) {
        if (BackgroundTaskUtil.isRunning("TASK_DISCOVER_CONTACT_FOR_EVENT")) {
            AppLogger.LogWriter.log("Networking", "Discover Contact already going on")
        } else {
            resultCallback = WeakReference(repository)
            BackgroundTaskUtil.start(this, "TASK_DISCOVER_CONTACT_FOR_EVENT", null)
        }
    }

    fun discoverRegistrants(discoverResultCallback: StatsRepository) {
        if (BackgroundTaskUtil.isRunning("TASK_DISCOVER_CONTACT_FOR_EVENT")) {
            AppLogger.LogWriter.log("Networking", "Discover Contact already going on")
        } else {
            resultCallback = WeakReference(discoverResultCallback)
            BackgroundTaskUtil.start(this, "TASK_DISCOVER_CONTACT_FOR_EVENT", null)
        }
    }

    /**
     * Event-wide registrants sorted by dateconnected; getRegistrantsSorted places rows with an
     * empty value second-to-last and NULL last.
     */
    fun loadRegistrantsByDate(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val results = hashMapOf<String, List<TCObject>>()
        results["SORT_MOST_RECENT"] = getRegistrantsSorted(eventId, "EVENT", "dateconnected")
        repository.getGroupedStats().postValue(results)
    }

    fun loadRegistrantsByCompany(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val filterList = hashMapOf<String, List<TCObject>>()
        filterList["SORT_COMPANY"] = getRegistrantsSorted(eventId, "EVENT", "company")
        repository.getGroupedStats().postValue(filterList)
    }

    fun loadRegistrantsByLastName(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val filterList = hashMapOf<String, List<TCObject>>()
        filterList["SORT_LAST_NAME"] = getRegistrantsSorted(eventId, "EVENT", "name")
        repository.getGroupedStats().postValue(filterList)
    }

    fun loadRegistrantsByFirstName(repository: StatsRepository) {
        val eventId = Event.getInstance().id ?: return
        val filterList = hashMapOf<String, List<TCObject>>()
        filterList["SORT_FIRST_NAME"] = getRegistrantsSorted(eventId, "EVENT", "firstname")
        repository.getGroupedStats().postValue(filterList)
    }

    /**
     * A null or empty event id posts an empty list so observers still receive a value; otherwise
     * pending requests are posted ordered by dateconnected.
     */
    fun loadPendingRequests(callBack: ListRepository) {
        val pending = ArrayList<TCObject>()
        val eventId = Event.getInstance().id
        if (eventId != null && eventId.isNotEmpty()) {
            val pendingData = callBack.itemList
            pendingData.postValue(getContactsOrdered(eventId, "pending", "dateconnected") as ArrayList<TCObject>)
        } else {
            callBack.itemList.postValue(pending)
        }
    }

    fun setFirstLaunch(status: Boolean) {
        val prefs = PreferenceUtils.getPreferences(context, "NETWORKING_PREFERENCE") ?: return
        // commit writes synchronously, so the new value is on disk before this returns.
        prefs.edit().putBoolean("NETWORKING_PREFERENCE_FIRST_LAUNCH", status).commit()
    }

    fun getNoteByType(typeid: String): TCObject {
        return Database.getFirstObject(
                "note",
                "typeid ='$typeid' AND type like 'registrant%'  AND eventid",
                Event.getInstance().id
        )
    }

    /**
     * Copies every connected contact of the current event into the device address book, one batch
     * per contact.
     */
    fun addContactsToDevice(repository: ContentRepository) {
        val eventId = Event.getInstance().id ?: return
        addContacts(repository, getContacts(eventId, "connected"))
    }

    private fun addContacts(repository: ContentRepository, contacts: List<TCObject>) {
        contacts.map { addContactToDevice(repository, it) }
    }

    /**
     * Registers the StatsRepository, which deliverSentResult requires before it posts the outcome.
     */
    fun requestSendContact(repository: StatsRepository, contact: TCObject) {
        resultCallback = WeakReference(repository)
        BackgroundTaskUtil.execute(this, "TASK_SENT_REQUEST", contact)
    }

    /**
     * Does not register a callback, so the outcome reaches whatever repository was registered
     * last, and only if it is a StatsRepository or ListRepository.
     */
    fun requestAcceptContact(contact: TCObject) {
        BackgroundTaskUtil.execute(this, "TASK_ACCEPT_REQUEST", contact)
    }

    fun requestCancelContact(repository: ContentRepository, contact: TCObject) {
        resultCallback = WeakReference(repository)
        BackgroundTaskUtil.start(this, "TASK_CANCEL_REQUEST", contact)
    }

    fun requestDeleteContact(repository: ContentRepository, contact: TCObject) {
        resultCallback = WeakReference(repository)
        BackgroundTaskUtil.execute(this, "TASK_DELETE_CONTACT", contact)
    }

    /**
     * Deny results are posted only to a ListRepository, so another repository type registered here
     * gets nothing.
     */
    fun requestDenyWithCallback(repository: Repository, contact: TCObject) {
        resultCallback = WeakReference(repository)
        BackgroundTaskUtil.execute(this, "TASK_DENY_REQUEST", contact)
    }

    fun requestDeny(contact: TCObject) {
        BackgroundTaskUtil.execute(this, "TASK_DENY_REQUEST", contact)
    }

    fun requestAcceptWithCallback(repository: Repository, contact: TCObject) {
        resultCallback = WeakReference(repository)
        BackgroundTaskUtil.execute(this, "TASK_ACCEPT_REQUEST", contact)
    }

    /**
     * Runs the fetch unless one is already running, then copies previousSortKey back into sortKey
     * whether or not a task was started.
     */
    fun loadContactRequests(repository: ContentRepository) {
        if (BackgroundTaskUtil.isRunning("TASK_GET_CONTACT_REQUEST")) {
            AppLogger.LogWriter.log("Networking", "Contact request get already going on")
        } else {
            resultCallback = WeakReference(repository)
            BackgroundTaskUtil.start(this, "TASK_GET_CONTACT_REQUEST", null)
        }
        // previousSortKey holds the key getContacts last used, so this undoes any sortKey change
        // made since that query.
        sortKey = previousSortKey
    }

    /**
     * Like loadContactRequests but for the connected-contacts fetch, whose list deliverContactsGet
     * posts under the current sortKey.
     */
    fun loadContactGet(repository: ContentRepository) {
        if (BackgroundTaskUtil.isRunning("TASK_CONTACT_GET")) {
            AppLogger.LogWriter.log("Networking", "Contact get already going on")
        } else {
            resultCallback = WeakReference(repository)
            BackgroundTaskUtil.start(this, "TASK_CONTACT_GET", null)
        }
        sortKey = previousSortKey
    }

    /**
     * Runs the block on the serial executor; blocks queue behind each other and never overlap.
     */
    fun runInBackground(f: () -> Unit) {
        executor.execute { f() }
    }

    /**
     * Text of the note attached to a registrant (type "registrants"), or an empty string when none
     * exists; contactToRow puts it in the export's NOTE column.
     */
    private fun getNote(typeId: String): String {
        return Database.getFirstObject(
                "note",
                "type =? AND typeid =?",
                arrayOf("registrants", typeId)
        ).get("text", "")
    }

    /**
     * Sends a note to the server and returns "success" only when the JSON status is "200"; an
     * empty response, any other status or unparsable JSON all give "error". It changes no local
     * data, and saveNote handles the local copy.
     */
    fun addNoteToServer(
        id: String,
        title: String,
        text: String,
        type: String,
        typeId: String,
        userId: String,
        guId: String,
        moduleTypeId: String
    ): String {
        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("appid", AppLogger.appId))
        parameters.add(BasicNameValuePair("objectid", typeId))
        parameters.add(BasicNameValuePair("object", type))
        parameters.add(BasicNameValuePair("title", title))
        parameters.add(BasicNameValuePair("message", text))
        parameters.add(BasicNameValuePair("guid", guId))
        parameters.add(BasicNameValuePair("userid", userId))
        parameters.add(BasicNameValuePair("email", UserSession.getEmail(context)))
        parameters.add(BasicNameValuePair("eventid", Event.getInstance().id))
        val result = ApiClient.request("addNote", parameters, context)
        AppLogger.LogWriter.log("Networking", "Response add request  : $result")
        if (StringUtils.isEmpty(result)) return "error"
        var status = "error"
        try {
            val jsonObject = JSONObject(result)
            val responseCode = jsonObject.optString("status")
            if (responseCode == "200") {
                AppLogger.LogWriter.log("Note  Added to server", "")
                status = "success"
            } else
                AppLogger.LogWriter.log("Note not  Added to server", "")
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Not not Added " + e.message)
        }

        return status
    }

    /**
     * Removes a note on the server; the local row is deleted only after a "200" reply, so a failed
     * call keeps the note on the device.
     */
    fun removeNote(guid: String) {
        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("appid", AppLogger.appId))
        parameters.add(BasicNameValuePair("guid", guid))
        val result = ApiClient.request("removeNote", parameters, context)
        AppLogger.LogWriter.log("Networking", "Response remove request : $result")
        try {
            if (!StringUtils.isEmpty(result)) {
                try {
                    val responseCode = JSONObject(result).optString("status")
                    if (responseCode == "200") {
                        Database.delete("note", "guid = ?", arrayOf(guid))
                        AppLogger.LogWriter.log("Networking", "Note  Removed from server")
                    } else
                        AppLogger.LogWriter.log("Networking", "Note not  Removed from server")
                } catch (e: Exception) {
                    AppLogger.LogWriter.log("Networking", "Not not Added " + e.message)
                }

            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Not not Removed : " + e.message)
        }

    }

    /**
     * The isRunning guard drops a second request while one runs, leaving the first caller
     * registered; deliverDiscoverableResult passes the result only to a NameCallback.
     */
    fun updateDiscoverableRequest(callBack: Repository, allow: Boolean) {
        if (BackgroundTaskUtil.isRunning("TASK_UPDATE_DISCOVERABLE")) {
            AppLogger.LogWriter.log("Networking", "Contact update discoverable already going on")
        } else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.execute(this, "TASK_UPDATE_DISCOVERABLE", allow)
        }
    }

    /**
     * Stores the user's interest toggle that isShowInterest reads back.
     */
    fun setShowInterest(showInterest: Boolean) {
        val prefs = PreferenceUtils.getPreferences(context, "NETWORKING_PREFERENCE") ?: return
        prefs.edit().putBoolean("NETWORKING_PREFERENCE_SHOW_INTEREST", showInterest).commit()
    }

    /**
     * Writes a note locally: when some row already has this guid it updates the row whose id
     * matches id, otherwise it inserts a new row carrying both id and guid.
     */
    fun saveNote(
        id: String,
        title: String,
        text: String,
        type: String,
        typeId: String,
        userId: String,
        guId: String,
        moduleTypeId: String
    ) {
        val values = ContentValues()
        values.put("type", type)
        values.put("typeid", typeId)
        values.put("title", title)
        values.put("text", text)
        values.put("moduletypeid", moduleTypeId)
        values.put("eventid", Event.getInstance().id)
        // Example: a first save with guid "g1" finds no row and inserts; saving again with "g1"
        // and the same id updates type, text, title, moduletypeid and eventid in place.
        if (Database.count("note", "guid", guId) != 0) {
            Database.update("note", values, "id=?", arrayOf(id))
        } else {
            values.put("id", id)
            values.put("guid", guId)
            Database.insert("note", values)
        }
    }

    fun setLocation(location: Location) {
        val prefs = PreferenceUtils.getPreferences(context, "NETWORKING_PREFERENCE") ?: return
        // Coordinates are stored as decimal strings via Double.toString, each in its own committed
        // edit.
        prefs.edit().putString("NETWORKING_PREFERENCE_LAT", location.latitude.toString()).commit()
        prefs.edit().putString("NETWORKING_PREFERENCE_LONG", location.longitude.toString()).commit()
    }

    /**
     * Writes the contact rows as CSV to the app cache and returns the file, or null when any write
     * fails.
     */
    private fun exportContactsToEmail(
        contacts: List<Array<String>>,
        includeEmail: Boolean,
        includePhone: Boolean
    ): File? {
        val fileName = "ContactsExport.csv"
        // Fixed file name, so each export overwrites the previous one.
        val file = File(context.cacheDir, fileName)
        var csvWriter: CsvWriter? = null
        try {
            val fOut = FileOutputStream(file)
            // UTF-8 byte order mark
            fOut.write(0xef)
            fOut.write(0xbb)
            fOut.write(0xbf)
            // OutputStreamWriter without a charset uses the platform default, which on Android is
            // UTF-8, matching the byte order mark above.
            csvWriter = CsvWriter(OutputStreamWriter(fOut))

            // The header's column set depends on the two flags and must match contactToRow's
            // output: with email on and phone off it is NAME, EMAIL, TITLE, COMPANY, NOTE.
            csvWriter.writeNext(
                    if (includeEmail && includePhone) arrayOf("NAME", "EMAIL", "PHONE", "TITLE", "COMPANY", "NOTE")
                    else if (includeEmail) arrayOf("NAME", "EMAIL", "TITLE", "COMPANY", "NOTE")
                    else if (includePhone) arrayOf("NAME", "PHONE", "TITLE", "COMPANY", "NOTE")
                    else arrayOf("NAME", "TITLE", "COMPANY", "NOTE")
            )
            // Rows are written as given; a contact without an id arrives from contactToRow as an
            // empty array.
            for (strArray in contacts) {
                csvWriter.writeNext(strArray)
            }
            // The finally block closes the writer before the caller receives the file, which
            // flushes buffered rows to disk.
            return file
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "exportContactsToEmail error: " + e.message)
            return null
        } finally {
            csvWriter?.close()
        }
    }

    /**
     * Builds one ContentProviderOperation batch for a contact: a raw contact insert followed by
     * name, email and organization data rows that point back to it, then hands the batch to the
     * repository to apply.
     */
    private fun addContactToDevice(repository: ContentRepository, contact: TCObject) {
        val cpo = arrayListOf<ContentProviderOperation>()
        // The list is still empty, so this is 0, the position of the raw contact insert that the
        // back references below resolve to.
        val rawContactInsertIndex = cpo.size
        // A null account type and name create a local device contact that is not tied to any sync
        // account.
        cpo.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        val firstName = contact.get("firstname", "")
        val name = contact.get("name", "")
        // Example: firstname "Ann" and name "Lee" give "Ann Lee"; an empty firstname gives " Lee"
        // with a leading space.
        val fullName = listOf(firstName, name).joinToString(" ")
        // The back reference fills RAW_CONTACT_ID with the id produced by operation 0 when the
        // batch is applied, so all rows join the same new contact.
        cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        fullName)
                .build()
        )
        val email = contact.get("email", "")
        // The email row is always added and tagged as a work address, even when the email is an
        // empty string.
        cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build()
        )
        if (contact.get("company", "") != null || contact.get("function", "") != null) {
            cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.get("company", ""))
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.get("function", ""))
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build()
            )
        }
        repository.applyBatch(cpo)
    }

    /**
     * Returns the event's showinterests setting as an integer, defaulting to 1 when missing; a
     * non-numeric value makes parseInt throw NumberFormatException, which leaves the calling
     * worker before its try block.
     */
    private fun getShowInterests(eventId: String): Int {
        val networkingSettings = Database.getFirstObject("networkingSettings", "eventid", eventId)

        val showInterestFlagServer = networkingSettings.get("showinterests", "1")
        return Integer.parseInt(showInterestFlagServer)
    }

    private fun getTimezone(): String {
        return ContactExporter.timezone
    }

    /**
     * Lists temporary-contact registrants for an event, excluding the signed-in user, with each
     * row's contact status, request id and comma-joined interests taken from correlated
     * subqueries.
     */
    private fun getRegistrantsSorted(eventId: String, type: String, sortKeyAccessor: String): List<TCObject> {
        val userId: String = UserSession.getUserId(context)
        // "EVENT" returns every temporary-contact row for the event; any other type, such as
        // "BADGE", also requires tmp_contacts.status to equal that type.
        val query = if ("EVENT" == type)
            "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, " +
                    "registrant.function, registrant.company," +
                    "(SELECT contacts.status FROM contacts JOIN " +
                    "tmp_contacts ON (tmp_contacts.id = contacts.id AND " +
                    "registrant.id = contacts.id)) AS status," +
                    "(SELECT contacts.requestid FROM contacts JOIN " +
                    "tmp_contacts ON (tmp_contacts.id = contacts.id AND " +
                    "registrant.id = contacts.id)) AS requestid," +
                    "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM " +
                    "interests JOIN tmp_contacts ON ((tmp_contacts.id = " +
                    "interests.registrantid) AND (registrant.id = " +
                    "interests.registrantid) AND (interests.isdeleted = '0')))) AS interests " +
                    "from tmp_contacts INNER JOIN registrant ON (tmp_contacts.id = " +
                    "registrant.id AND registrant.id != '" +
                    userId +
                    "' AND registrant.eventid = '" +
                    eventId +
                    "') ORDER BY CASE WHEN $sortKeyAccessor IS NULL THEN 3 " +
                    "WHEN $sortKeyAccessor = '' THEN 2 ELSE 1 END, $sortKeyAccessor COLLATE NOCASE ASC"
        else
            "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, " +
                    "registrant.function, registrant.company," +
                    "(SELECT contacts.status FROM contacts JOIN " +
                    "tmp_contacts ON (tmp_contacts.id = contacts.id AND " +
                    "registrant.id = contacts.id)) AS status," +
                    "(SELECT contacts.requestid FROM contacts JOIN " +
                    "tmp_contacts ON (tmp_contacts.id = contacts.id AND " +
                    "registrant.id = contacts.id)) AS requestid," +
                    "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM " +
                    "interests JOIN tmp_contacts ON ((tmp_contacts.id = " +
                    "interests.registrantid) AND (registrant.id = " +
                    "interests.registrantid) AND (interests.isdeleted = '0')))) AS interests " +
                    "from tmp_contacts INNER JOIN registrant ON (tmp_contacts.id = " +
                    "registrant.id AND " +
                    "registrant.id != '" +
                    userId +
                    "' AND " +
                    "tmp_contacts.status = '" +
                    type +
                    "' AND registrant.eventid = '" +
                    eventId +
                    "') ORDER BY CASE WHEN $sortKeyAccessor IS NULL THEN 3 " +
                    "WHEN $sortKeyAccessor = '' THEN 2 ELSE 1 END, $sortKeyAccessor COLLATE NOCASE ASC"


        return Database.rawQuery(query)
    }

    /**
     * Maps the shared sortKey to a column; anything else, including SORT_MOST_RECENT and
     * SORT_DEFAULT, sorts by firstname.
     */
    private fun getRegistrants(eventId: String, type: String): List<TCObject> {
        val sortKeyAccessor = when (sortKey) {
            "SORT_FIRST_NAME" -> "firstname"
            "SORT_LAST_NAME" -> "name"
            "SORT_COMPANY" -> "company"
            else -> "firstname"
        }
        return getRegistrantsSorted(eventId, type, sortKeyAccessor)
    }

    /**
     * After the server confirms a cancel or delete, the contact's row is removed so it drops out
     * of every status list.
     */
    private fun markContactResult(result: String, contact: TCObject): Any {
        Database.delete("contacts", "id = ?", arrayOf(contact.get("id")))
        return ApiResult(result, contact)
    }

    /**
     * Stores the new status locally and wraps the outcome with the contact for the deliver
     * methods.
     */
    private fun saveContactStatus(result: String, contact: TCObject, status: String): ApiResult {
        val update = ContentValues()
        update.put("status", status)
        val updated = Database.update(
                "contacts", update, "id=?", arrayOf(contact.get("id"))
        )
        // Works as an upsert: no existing row for this id gives 0 updated rows, so a row with just
        // id and status is inserted.
        if (updated <= 0) {
            update.put("id", contact.get("id"))
            Database.insert("contacts", update)
        }
        return ApiResult(result, contact)
    }

    /**
     * Returns the success string only when a local registrant row with the contact's id was
     * updated; zero rows gives the unknown error even though the server accepted the change.
     */
    private fun updateDiscoverableFlag(contact: TCObject, allow: Boolean): String {
        val selectionArgs = arrayOf(contact.get("id"))
        val builtValues = ContentValues()
        if (allow)
            builtValues.put("isdiscoverable", "1")
        else
            builtValues.put("isdiscoverable", "0")
        val updated = Database.update("registrant", builtValues, "id =?", selectionArgs)
        return if (updated > 0) "ERROR_UPDATE_DISCOVERABLE_SUCCESS" else "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
    }

    /**
     * Maps the shared sortKey to a column, with dateconnected as the fallback, and records the key
     * in previousSortKey so loadContactRequests and loadContactGet can restore it.
     */
    private fun getContacts(eventId: String, status: String): List<TCObject> {
        val sortKeyAccessor = when (sortKey) {
            "SORT_FIRST_NAME" -> "firstname"
            "SORT_LAST_NAME" -> "name"
            "SORT_COMPANY" -> "company"
            "SORT_MOST_RECENT" -> "dateconnected"
            else -> "dateconnected"
        }
        previousSortKey = sortKey
        return queryContacts(eventId, status, sortKeyAccessor, "ASC")
    }

    /**
     * Orders by the given column directly, ignoring sortKey and leaving previousSortKey untouched.
     */
    private fun getContactsOrdered(eventId: String, status: String, order: String): List<TCObject> {
        return queryContacts(eventId, status, order, "ASC")
    }

    /**
     * Joins contacts with registrant on id for one status and event, adding the registrant's note
     * text and comma-joined interests; rows sort non-empty first, then empty, then NULL,
     * case-insensitively in the given direction.
     */
    private fun queryContacts(eventId: String, status: String, order: String, dir: String): List<TCObject> {
        val results = Database.rawQuery(
                "select registrant.id, registrant.firstname, registrant.name, " +
                        "registrant.imageurl, registrant.function, registrant.company, " +
                        "registrant.email, " +
                        "registrant.phonenr, contacts.*, (SELECT note.text FROM note JOIN contacts ON (note.type = 'registrants' AND contacts.id = note.typeid AND registrant.id = note.typeid)) AS note, (SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests JOIN contacts ON (contacts.id = interests.registrantid AND registrant.id = interests.registrantid AND interests.isdeleted = '0'))) AS interests from contacts INNER JOIN registrant ON (contacts.id = registrant.id AND contacts.status = '" +
                        status +
                        "' AND registrant.eventid = '" +
                        eventId +
                        "') ORDER BY CASE WHEN $order IS NULL THEN 3 WHEN $order = '' " +
                        "THEN 2 ELSE 1 END, $order COLLATE NOCASE $dir"
        )
        return results
    }

    /**
     * Merges the contact/get payload into local connected contacts and returns the connected list
     * read back from the database.
     */
    private fun syncContacts(json: JSONObject, eventId: String): List<TCObject> {
        val contactArray = json.optJSONArray("contacts")
                ?: return getContacts(eventId, "connected")
        // An empty contacts array leaves existing rows, interests and moods untouched; only a
        // non-empty one replaces the connected set.
        if (contactArray.length() > 0) {
            // Clearing first drops connected contacts that the server no longer returns before the
            // new rows are written.
            clearContacts(eventId, "connected")
            val values = ContentValues()
            values.put("eventid", eventId)
            values.put("status", "connected")
            val tableValues = hashMapOf<String, ContentValues>()
            tableValues["contacts"] = values
            DbSyncUtil.syncTable("contacts", contactArray, tableValues)
            val interestArray = json.optJSONArray("interests")
            if (interestArray != null && interestArray.length() > 0)
                DbSyncUtil.syncSimple("interests", interestArray)
            val moodArray = json.optJSONArray("moods")
            if (moodArray != null && moodArray.length() > 0)
                DbSyncUtil.syncSimple("mood", moodArray)
        }
        return getContacts(eventId, "connected")
    }

    /**
     * Builds export rows with email on and phone off, the same flags exportContacts passes for the
     * header.
     */
    private fun toRows(contacts: List<TCObject>): List<Array<String>> {
        return contacts.map {
            contactToRow(it, true, false)
        }
    }

    /**
     * Fetches pending and sent contact requests; every failure path returns the same unknown error
     * string except a missing connection.
     */
    private fun fetchContactRequests(): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"

        if (!NetworkUtils.isConnected()) return "ERROR_GET_CONTACT_REQUEST_INTERNET_UNAVAILABLE"
        val result = ApiClient.request(
                "GET",
                "networking/1.0/contactrequest/get",
                arrayListOf(BasicNameValuePair("eventid", eventId)), context
        )
        AppLogger.LogWriter.log("Networking", "Contact Request Get Response : $result")
        if (StringUtils.isEmpty(result))
            return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optJSONObject("data")
                        ?: return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
                // deliverPendingContacts ignores this return value and re-reads the database, so
                // the status string is never posted.
                return syncContactRequests(data, eventId)
            }
            return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Contact Request Get : " + e.message)
            return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
        }
    }

    /**
     * Replaces the event's pending and sent rows with the server's lists, then merges interests
     * and moods when present.
     */
    private fun syncContactRequests(data: JSONObject, eventId: String): String {
        // Both statuses are cleared before syncing, so a reply without "requests" or "sent" leaves
        // that status empty locally.
        clearContacts(eventId, "pending")
        clearContacts(eventId, "sent")
        val requests = data.optJSONArray("requests")
        if (requests != null && requests.length() > 0) {
            // Incoming requests are stored with status "pending"; the id and registrantid key
            // names are passed through to DbSyncUtil.syncTableWithKeys.
            DbSyncUtil.syncTableWithKeys("contacts", requests,
                    ContentValues().apply {
                        put("eventid", eventId)
                        put("status", "pending")
                    },
                    "id", "registrantid"
            )
        }
        val sent = data.optJSONArray("sent")
        if (sent != null && sent.length() > 0) {
            DbSyncUtil.syncTableWithKeys(
                    "contacts", sent,
                    ContentValues().apply {
                        put("eventid", eventId)
                        put("status", "sent")
                    },
                    "id", "registrantid"
            )
        }
        val interests = data.optJSONArray("interests")
        if (interests != null && interests.length() > 0) {
            DbSyncUtil.syncSimple("interests", interests)
        }
        val moods = data.optJSONArray("moods")
        if (moods != null && moods.length() > 0) {
            DbSyncUtil.syncSimple("mood", moods)
        }
        return "ERROR_GET_CONTACT_REQUEST_SUCCESS"
    }

    /**
     * Only a StateRepository receives this result.
     */
    private fun deliverBadgeIdResult(result: Any) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is StateRepository) deliveryCallback.observeState().postValue(result)
    }

    /**
     * Posts the pending count and the "sent" contacts grouped under the current sortKey, both
     * re-read from the database regardless of how the fetch went.
     */
    private fun deliverPendingContacts() {
        val eventId = Event.getInstance().id ?: return
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is ContentRepository) {
            deliveryCallback.count.postValue(
                    Database.count("contacts", "eventid=? AND status=?", arrayOf(eventId, "pending"))
            )
            val registrants = hashMapOf<String, ArrayList<TCObject>>()
            // getContacts applies the sortKey ordering and also records it in previousSortKey.
            registrants[sortKey] = getContacts(eventId, "sent") as ArrayList<TCObject>
            deliveryCallback.getGroupedContacts().postValue(registrants)
        }
    }

    /**
     * A String result means failure and is not posted; only a list reaches
     * filteredGroupedContacts, keyed by sortKey.
     */
    private fun deliverContactsGet(result: Any?) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is ContentRepository && result is ArrayList<*>) {
            val registrants = hashMapOf<String, ArrayList<TCObject>>()
            registrants[sortKey] = result as ArrayList<TCObject>
            deliveryCallback.filteredGroupedContacts.postValue(registrants)
        }
    }

    /**
     * Delete outcomes, whether an ApiResult or an error string, go only to a ContentRepository.
     */
    private fun deliverDeleteResult(result: Any) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is ContentRepository) deliveryCallback.observeState().postValue(result)
    }

    /**
     * Cancel outcomes likewise go only to a ContentRepository.
     */
    private fun deliverCancelResult(result: Any) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is ContentRepository) deliveryCallback.observeState().postValue(result)
    }

    private fun deliverDenyResult(result: Any) {
        // a deny may be requested without a callback ever being set
        if (::resultCallback.isInitialized) {
            val deliveryCallback = resultCallback.get() ?: return
            // Only a ListRepository receives deny outcomes.
            if (deliveryCallback is ListRepository) deliveryCallback.observeState().postValue(result)
        }
    }

    /**
     * State shared by every ContactManager instance.
     */
    companion object {
        /**
         * Sort label used both to pick the order column in getContacts and getRegistrants and as
         * the key of posted grouped maps.
         */
        var sortKey = "SORT_DEFAULT"
        /**
         * The sortKey value at the time getContacts last ran.
         */
        var previousSortKey = "SORT_DEFAULT"

        /**
         * Clears all NETWORKING_PREFERENCE keys, resetting first launch, the interest toggle and
         * the stored coordinates to their defaults.
         */
        fun resetPreferences(context: Context, preference: String?) {
            clearPreferences(context)
        }

        private fun clearPreferences(context: Context) {
            val prefs = PreferenceUtils.getPreferences(context, "NETWORKING_PREFERENCE") ?: return
            prefs.edit().clear().commit()
        }
    }

    /**
     * Refreshes the event's registrants and reports success whenever any registrant rows exist for
     * the event afterwards, online or offline.
     */
    private fun downloadRegistrant(): String {
        val eventId = Event.getInstance().id ?: return "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN"

        return if (NetworkUtils.isConnected()) {
            val store = RegistrantStore(context, eventId)
            // The fetch's own outcome is not checked; success is judged only by the row count that
            // follows.
            store.fetch()

            val count = Database.count("registrant", "eventid", eventId)

            if (count > 0) {
                // Also refreshes connected contacts from the server; its returned list is
                // discarded and only the local tables change.
                storeContacts()
                "DOWNLOAD_REGISTRANT_SUCCESS"
            } else
                "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN"
        } else {
            // Offline, cached registrants still count as success; only an empty cache reports the
            // missing connection.
            val count = Database.count("registrant", "eventid", eventId)
            if (count > 0)
                "DOWNLOAD_REGISTRANT_SUCCESS"
            else
                "ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE"
        }
    }

    /**
     * Turns a contact into export columns in header order: full name, optional email, optional
     * phone, function as title, company and note.
     */
    private fun contactToRow(contact: TCObject, email: Boolean, phone: Boolean): Array<String> {
        // A contact without an id becomes an empty row instead of a row with a blank note lookup.
        val id = contact.get("id") ?: return arrayOf()
        val firstName = contact.get("firstname", "")
        val lastName = contact.get("name", "")
        val fullName = listOf(firstName, lastName).joinToString(" ")
        val emailAddr = contact.get("email", "")
        val phoneNum = contact.get("phonenr", "")
        val position = contact.get("function", "")
        val company = contact.get("company", "")
        val note = getNote(id)
        val row = ArrayList<String>()
        row.add(fullName)
        if (email) row.add(emailAddr)
        if (phone) row.add(phoneNum)
        row.add(position)
        row.add(company)
        row.add(note)
        return row.toTypedArray()
    }

    /**
     * Cancels a sent request by registrant id; success needs status "200" and data exactly "OK",
     * and any other non-empty data falls through to the unknown error.
     */
    private fun cancelRequest(contact: TCObject): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_CANCEL_REQUEST_UNKNOWN"
        if (!contact.has("id")) return "ERROR_CANCEL_REQUEST_UNKNOWN"

        if (!NetworkUtils.isConnected()) return "ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE"
        val result = ApiClient.request(
                "GET",
                "networking/1.0/contactrequest/cancel",
                arrayListOf(
                        BasicNameValuePair("eventid", eventId),
                        BasicNameValuePair("registrantid", contact.get("id"))
                ), context
        )
        AppLogger.LogWriter.log("Networking", "Cancel Request Response : $result")
        if (StringUtils.isEmpty(result))
            return "ERROR_CANCEL_REQUEST_UNKNOWN"
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optString("data", "")
                if (StringUtils.isEmpty(data))
                    return "ERROR_CANCEL_REQUEST_UNKNOWN"
                else if (data == "OK")
                    // Cancel removes the local contact row rather than changing its status.
                    return markContactResult("ERROR_CANCEL_REQUEST_SUCCESS", contact)
            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Cancel Request : " + e.message)
        }
        return "ERROR_CANCEL_REQUEST_UNKNOWN"
    }

    /**
     * Denies a received request; it needs requestid, not id, since the server call is keyed by the
     * request.
     */
    private fun denyRequest(contact: TCObject): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_DENY_REQUEST_UNKNOWN"
        if (!contact.has("requestid")) return "ERROR_DENY_REQUEST_UNKNOWN"

        if (!NetworkUtils.isConnected()) return "ERROR_DENY_REQUEST_INTERNET_UNAVAILABLE"
        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("eventid", eventId))
        parameters.add(BasicNameValuePair("requestid", contact.get("requestid")))
        val result = ApiClient.request(
                "POST", "networking/1.0/contactrequest/deny", parameters, context
        )
        AppLogger.LogWriter.log("Networking", "Deny Request Response : $result")
        if (StringUtils.isEmpty(result))
            return "ERROR_DENY_REQUEST_UNKNOWN"
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optString("data", "")
                if (StringUtils.isEmpty(data))
                    return "ERROR_DENY_REQUEST_UNKNOWN"
                else if (data == "OK")
                    // The status becomes an empty string, which no status query matches, so the
                    // contact leaves every list while its row remains.
                    return saveContactStatus("ERROR_DENY_REQUEST_SUCCESS", contact, "")
            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Deny Request : " + e.message)
        }
        return "ERROR_DENY_REQUEST_UNKNOWN"
    }

    /**
     * Stores discovered registrants under the given status and returns them as a list; every early
     * exit returns an empty list.
     */
    private fun syncRegistrants(data: JSONObject, eventId: String, status: String): List<TCObject> {
        val interests = data.optJSONArray("interests")
        if (interests != null && interests.length() > 0) {

            // Interests are synced in their own transaction before the registrants are checked, so
            // they are stored even when the registrants array is missing or empty.
            Database.beginTransaction()
            try {
                DbSyncUtil.syncSimple("interests", interests)
                Database.setTransactionSuccessful()
            } finally {
                Database.endTransaction()
            }
        }
        val registrants = data.optJSONArray("registrants") ?: return emptyList()
        val length = registrants.length()
        if (length > 0) {
            // Two paths: when the contacts table exists the rows are synced and re-queried;
            // otherwise each entry is looked up in the registrant table.
            return if (Database.tableExists("contacts")) {

                Database.beginTransaction()
                try {

                    val table = Database.resolveTable("contacts")

                    // Rows with this status are replaced as a set inside the transaction, so a
                    // failed sync rolls back to the previous rows.
                    Database.delete(table, "status = ?", arrayOf(status))
                    val values = ContentValues()
                    values.put("status", status)
                    val tableValues = hashMapOf<String, ContentValues>()
                    tableValues[table] = values
                    DbSyncUtil.syncTable(table, registrants, tableValues)

                    Database.setTransactionSuccessful()

                } finally {
                    Database.endTransaction()
                }

                // Ordering here comes from sortKey through getRegistrants, not from the caller.
                getRegistrants(eventId, status)
            } else {
                // Entries that are not objects or have no id are skipped, so the list can be
                // shorter than the array.
                val results = ArrayList<TCObject>(length)
                for (index in 0 until length) {
                    val rawContact = registrants.optJSONObject(index)
                    if (rawContact != null && rawContact.has("id")) {
                        val id = rawContact.getString("id")
                        // A registrant missing locally still adds an empty TCObject to the
                        // results.
                        val registrant = getRegistrantById(eventId, id)
                        results.add(registrant)
                    }
                }
                results
            }
        } else
            return emptyList()
    }

    /**
     * Only a String status reaches the ContentRepository; other result types are ignored.
     */
    private fun deliverDownloadResult(result: Any?) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is ContentRepository && result is String) {
            deliveryCallback.observeState().postValue(result)
        }
    }

    /**
     * Looks up one registrant with its contact status, request id and interests; the ids are
     * quoted by sqlEscapeString, and no match yields an empty TCObject.
     */
    private fun getRegistrantById(eventId: String, registrantId: String): TCObject {
        val id = DatabaseUtils.sqlEscapeString(registrantId)
        val event = DatabaseUtils.sqlEscapeString(eventId)
        val results = Database.rawQuery(
                "select registrant.id, registrant.firstname, registrant.name, " +
                        "registrant.imageurl, registrant.function, registrant.company, " +
                        "(SELECT contacts.status FROM contacts JOIN " +
                        "registrant ON $id = contacts.id) AS status, " +
                        "(SELECT contacts.requestid FROM contacts JOIN " +
                        "registrant ON $id = contacts.id) AS requestid, " +
                        "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM " +
                        "interests INNER JOIN registrant ON $id = " +
                        "interests.registrantid AND interests.isdeleted = '0')) AS interests " +
                        "from registrant where (registrant.id == " +
                        id +
                        " AND " +
                        "registrant.eventid == " +
                        event +
                        ")"
        )
        return if (results.isNotEmpty()) {
            results[0]
        } else TCObject()
    }

    /**
     * Returns the connected contacts, syncing from the server first when online.
     */
    private fun storeContacts(): List<TCObject> {
        val eventId = Event.getInstance().id ?: return emptyList()
        // Paths: offline, an empty reply, a non-200 status or a 200 without data all return the
        // local connected list, a 200 with data syncs first, and only a JSON parse error ends in
        // the empty list below.
        if (NetworkUtils.isConnected()) {
            val shouldShowInterests = getShowInterests(eventId)
            val parameters = arrayListOf<BasicNameValuePair>()
            parameters.add(BasicNameValuePair("eventid", eventId))
            parameters.add(BasicNameValuePair("showinterests", shouldShowInterests.toString()))
            val result = ApiClient.request(
                    "GET", "networking/1.0/contact/get", parameters, context
            )
            AppLogger.LogWriter.log("Networking", "Contact Get Response : $result")
            if (!StringUtils.isEmpty(result)) {
                try {
                    val json = JSONObject(result)
                    val status = json.optString("status", "")
                    if (status == "200") {
                        val data = json.optJSONObject("data")
                                ?: return getContacts(eventId, "connected")
                        return syncContacts(data, eventId)
                    }
                    return getContacts(eventId, "connected")
                } catch (e: Exception) {
                    AppLogger.LogWriter.log("Networking", "Error while Contact Get : " + e.message)
                }
            } else {
                return getContacts(eventId, "connected")
            }
            return emptyList()
        } else {
            return getContacts(eventId, "connected")
        }
    }

    /**
     * Removes only rows of one status for one event; other events and statuses are kept.
     */
    private fun clearContacts(eventId: String, status: String) {
        Database.delete("contacts", "eventid=? AND status=?", arrayOf(eventId, status))
    }

    /**
     * Deletes a contact on the server by registrant id and, on data "OK", removes the local row
     * through markContactResult.
     */
    private fun deleteContact(contact: TCObject): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_CONTACT_DELETE_UNKNOWN"

        if (!contact.has("id")) return "ERROR_CONTACT_DELETE_UNKNOWN"
        if (!NetworkUtils.isConnected()) return "ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE"

        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("eventid", eventId))
        parameters.add(BasicNameValuePair("registrantid", contact.get("id")))
        val result = ApiClient.request(
                "POST", "networking/1.0/contact/delete", parameters, context
        )
        AppLogger.LogWriter.log("Networking", "Delete Contact Response : $result")
        if (StringUtils.isEmpty(result))
            return "ERROR_CONTACT_DELETE_UNKNOWN"
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optString("data", "")
                if (StringUtils.isEmpty(data))
                    return "ERROR_CONTACT_DELETE_UNKNOWN"
                else if (data == "OK")
                    return markContactResult("ERROR_CONTACT_DELETE_SUCCESS", contact)
            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Delete Contact : " + e.message)
        }
        return "ERROR_CONTACT_DELETE_UNKNOWN"
    }

    /**
     * Sends a contact request; every outcome, failures included, is wrapped in an ApiResult with
     * the contact so the caller knows which contact it concerns.
     */
    private fun sendRequest(contact: TCObject): ApiResult {
        val eventId = Event.getInstance().id ?: return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)
        if (!contact.has("id")) return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)

        if (!NetworkUtils.isConnected()) return ApiResult("ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE", contact)
        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("eventid", eventId))
        // Coordinates are always sent as "0"; the timezone comes from ContactExporter.
        parameters.add(BasicNameValuePair("lat", "0"))
        parameters.add(BasicNameValuePair("lng", "0"))
        parameters.add(BasicNameValuePair("timezone", getTimezone()))
        parameters.add(BasicNameValuePair("registrantid", contact.get("id")))
        val result = ApiClient.request(
                "POST", "networking/1.0/contactrequest/send", parameters, context
        )
        AppLogger.LogWriter.log("Networking", "Sent Request Response : $result")
        if (StringUtils.isEmpty(result))
            return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optJSONObject("data")
                // Success is judged by a data object holding registrantid, not by an "OK" string
                // as the other request endpoints use.
                if (data != null && data.has("registrantid")) {
                    return saveContactStatus(
                            "ERROR_SENT_REQUEST_SUCCESS", contact, "sent"
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Sent Request : " + e.message)
        }
        return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)
    }

    /**
     * Only a StatsRepository, registered by requestSendContact, receives send outcomes.
     */
    private fun deliverSentResult(result: Any) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is StatsRepository) deliveryCallback.observeState().postValue(result)
    }

    /**
     * Accepts a received request by requestid; on data "OK" the local row becomes "connected",
     * which moves the contact from the pending lists to the connected lists.
     */
    private fun acceptRequest(contact: TCObject): ApiResult {
        val eventId = Event.getInstance().id ?: return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
        if (!contact.has("requestid")) return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
        if (!NetworkUtils.isConnected()) return ApiResult("ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE", contact)

        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("eventid", eventId))
        parameters.add(BasicNameValuePair("requestid", contact.get("requestid")))
        val result = ApiClient.request(
                "POST", "networking/1.0/contactrequest/accept", parameters, context
        )
        AppLogger.LogWriter.log("Networking", "Accept Request Response : $result")
        if (StringUtils.isEmpty(result))
            return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optString("data", "")
                if (StringUtils.isEmpty(data))
                    return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
                else {
                    if (data == "OK")
                        return saveContactStatus(
                                "ERROR_ACCEPT_REQUEST_SUCCESS",
                                contact,
                                "connected"
                        )
                }
            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Accept Request : " + e.message)
        }
        return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
    }

    /**
     * Accept outcomes go to a StatsRepository or a ListRepository; any other registered type gets
     * nothing.
     */
    private fun deliverAcceptResult(result: Any) {
        // an accept may be requested without a callback ever being set
        if (::resultCallback.isInitialized) {
            val deliveryCallback = resultCallback.get() ?: return
            if (deliveryCallback is StatsRepository) deliveryCallback.observeState().postValue(result)
            else if (deliveryCallback is ListRepository) deliveryCallback.observeState().postValue(result)
        }
    }

    /**
     * Updates the signed-in registrant's discoverable flag on the server, then mirrors it locally
     * only after data "OK".
     */
    private fun updateDiscoverable(allow: Boolean): String {
        val eventId = Event.getInstance().id ?: return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"

        // The registrant comes from the session via the application instance's context; without an
        // id no request is sent.
        val registrant = UserSession.getRegistrant(TCApplication.getInstance().applicationContext)
        if (!registrant.has("id")) return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"

        if (!NetworkUtils.isConnected()) return "ERROR_UPDATE_DISCOVERABLE_INTERNET_UNAVAILABLE"

        val eventIdParam = BasicNameValuePair("eventid", eventId)
        val discoverableParam =
                if (allow)
                    BasicNameValuePair("discoverable", "1")
                else
                    BasicNameValuePair("discoverable", "0")
        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(eventIdParam)
        parameters.add(discoverableParam)

        val result = ApiClient.request(
                "POST", "networking/1.0/registrant/updatediscoverable", parameters, context
        )
        AppLogger.LogWriter.log("Networking", "Update Discoverable Response : $result")
        if (StringUtils.isEmpty(result))
            return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
        try {
            val responseJson = JSONObject(result)
            val status = responseJson.optString("status", "")
            if (status == "200") {
                val data = responseJson.optString("data", "")
                if (StringUtils.isEmpty(data))
                    return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
                else if (data == "OK")
                    return updateDiscoverableFlag(registrant, allow)
            }
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Update Discoverable : " + e.message)
        }
        return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
    }

    /**
     * The result string, success or error, is handed to a NameCallback through onNameChosen.
     */
    private fun deliverDiscoverableResult(result: String) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is NameCallback) deliveryCallback.onNameChosen(result)
    }

    /**
     * Discovers event registrants; success returns a list from syncRegistrants stored under status
     * "EVENT", and failures return status strings.
     */
    private fun discoverContactsForEvent(): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"

        if (NetworkUtils.isConnected()) {
            val shouldShowInterests = getShowInterests(eventId)
            val parameters = arrayListOf<BasicNameValuePair>()
            parameters.add(BasicNameValuePair("eventid", eventId))
            parameters.add(BasicNameValuePair("showinterests", shouldShowInterests.toString()))
            val result = ApiClient.request(
                    "POST", "networking/1.0/contact/discover", parameters, context
            )
            AppLogger.LogWriter.log("Networking", "Discover for Event Response : $result")
            return try {
                if (StringUtils.isEmpty(result)) {
                    "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                } else {
                    val json = JSONObject(result)
                    val status = json.optString("status", "")
                    if (status == "200") {
                        // This return leaves the whole function, bypassing the try expression's
                        // value.
                        val data = json.optJSONObject("data") ?: return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                        syncRegistrants(data, eventId, "EVENT")
                    } else {
                        // Only status "500" with error text exactly "No registrants found" becomes
                        // the no-contact result; everything else is the unknown error.
                        if (status == "500" && "No registrants found" == json.optString("error", ""))
                            "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT"
                        else
                            "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                    }
                }
            } catch (e: Exception) {
                AppLogger.LogWriter.log("Networking", "Error while Discover for Event : " + e.message)
                "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
            }

        } else
            return "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE"
    }

    /**
     * Strings are posted as state and lists as data; for a StatsRepository the list goes into a
     * one-entry map keyed by sortKey.
     */
    private fun deliverDiscoverResult(result: Any?) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is ContentRepository) {
            if (result is String)
                deliveryCallback.observeState().postValue(result)
            else if (result is List<*>)
                deliveryCallback.items.postValue(result as List<TCObject>)
        } else if (deliveryCallback is StatsRepository) {
            if (result is String)
                deliveryCallback.observeState().postValue(result)
            else if (result is List<*>)
                deliveryCallback.getGroupedStats().postValue(hashMapOf(sortKey to result as List<TCObject>))
        }
    }

    /**
     * Like the event discovery but limited to given badge ids and stored under status "BADGE"; a
     * non-200 reply is always the unknown error.
     */
    private fun discoverContactsForBadges(badgeIds: List<String>): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"

        if (!NetworkUtils.isConnected()) return "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE"
        val shouldShowInterests = getShowInterests(eventId)

        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("eventid", eventId))
        parameters.add(BasicNameValuePair("showinterests", shouldShowInterests.toString()))
        // Ids are sent as indexed form fields: ["a","b"] becomes badgeids[0]=a and badgeids[1]=b.
        for (i in badgeIds.indices) {
            parameters.add(BasicNameValuePair("badgeids[$i]", badgeIds[i]))
        }
        val result = ApiClient.request(
                "POST", "networking/1.0/contact/discover", parameters, context
        )
        AppLogger.LogWriter.log("Networking", "Discover For Badge Response : $result")
        try {
            if (StringUtils.isEmpty(result))
                return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
            val json = JSONObject(result)
            val status = json.optString("status", "")
            if (status == "200") {
                val data = json.optJSONObject("data") ?: return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
                return syncRegistrants(data, eventId, "BADGE")
            } else
                return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
        } catch (e: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Discover For Badge : " + e.message)
            return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
        }

    }

    /**
     * Badge lists go to getFilteredStats under sortKey, and their size is posted to total; strings
     * are posted as state.
     */
    private fun deliverBadgesResult(result: Any?) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is StatsRepository) {
            if (result is String)
                deliveryCallback.observeState().postValue(result)
            else if (result is List<*>) {
                val contacts = result as List<TCObject>
                deliveryCallback.getFilteredStats().postValue(hashMapOf(sortKey to contacts))
                deliveryCallback.total.postValue(contacts.size)
            }
        }
    }

    /**
     * Uploads badge ids read from an ApiResult, whose response field is sent as badgeId and whose
     * output must be a list of strings.
     */
    private fun uploadContactExchangeData(result: ApiResult): Any {
        val eventId = Event.getInstance().id ?: return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"

        // The upload is not attempted when the session has no external id.
        if (UserSession.getExternalId(context) == null) {
            AppLogger.LogWriter.log("Networking", "External Id not found")
            return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
        }
        if (!NetworkUtils.isConnected())
            return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_INTERNET_UNAVAILABLE"
        val parameters = arrayListOf<BasicNameValuePair>()
        parameters.add(BasicNameValuePair("eventid", eventId))
        parameters.add(BasicNameValuePair("badgeId", result.response))
        val badgeIds = result.output as List<String>
        for (i in badgeIds.indices) {
            val badgeId = badgeIds[i]
            parameters.add(BasicNameValuePair("badgeIds[$i]", badgeId))
        }
        val responseStr = ApiClient.request("POST", "loopd/relationships/upload", parameters, context)

        AppLogger.LogWriter.log("Networking", "Upload contact exchange data : $responseStr")
        if (StringUtils.isEmpty(responseStr))
            return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
        return try {
            val response = JSONObject(responseStr)
            // Success needs results.total above 0, which is returned with the total; a total of 0
            // or less gives the no-data string, and a missing field gives the unknown error.
            if (response.has("results") && response.getJSONObject("results").has("total")) {
                val totalDownloads = response.getJSONObject("results").getInt("total")
                if (totalDownloads > 0) {
                    ApiResult("ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS", totalDownloads)
                } else
                    "ERROR_GET_BADGE_ID_NO_DATA_FOUND"
            } else
                "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
        } catch (ex: Exception) {
            AppLogger.LogWriter.log("Networking", "Error while Upload contact exchange data : " + ex.message)
            "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
        }

    }

    /**
     * Upload outcomes reach only a StateRepository.
     */
    private fun deliverUploadResult(result: Any) {
        val deliveryCallback = resultCallback.get() ?: return
        if (deliveryCallback is StateRepository) deliveryCallback.observeState().postValue(result)
    }
}
