/*
 * Lists the pending contact requests. The fragment passes itself as ListRepository to
 * ContactManager.loadPendingRequests, and each list posted to itemList replaces the adapter's
 * rows. Accept and deny hand the request and this fragment to ContactManager. Any value posted to
 * state becomes an alert whose listener gets true and this fragment. runNotifyBack sets the
 * screen's result and loads the list again.
 */
package app.avatar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.networking.ContactManager
import com.aventri.hfsresearch8285.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.views.AlertDialogs
import localization.Translations
import repository.ApiResult
import repository.ListRepository

/** The contact requests waiting for the user: each is accepted or denied (ContactManager), then the networking home refreshes. */
class ContactRequestsFragment : BaseFragment(), ListRepository {
    override val itemList = MutableLiveData<ArrayList<DataRecord>>()
    private val state = MutableLiveData<Any>()
    private val contactManager = ContactManager(TCApplication.getInstance())
    /**
     * Created with the fragment rather than with the view, so it outlives a recreated view. As an
     * inner class it uses the fragment's contactManager and resources.
     */
    private val adapter = ContactRequestAdapter()

    override fun observeState(): MutableLiveData<Any> = state

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_recyclerview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(view.context)
        list.adapter = adapter
        // These observers use the view's lifecycle, so they are removed with the view and are not
        // added twice when it is recreated.
        itemList.observe(viewLifecycleOwner) { adapter.setRequests(it) }
        state.observe(viewLifecycleOwner) { result ->
            val code = if (result is ApiResult) result.response else result.toString()
            // Unlike the contact list dialog, the listener always gets true, whatever the code.
            AlertDialogs.showActionDialog(view.context, false, "", Translations.translate(code),
                Translations.translate("general_alert_button_ok"), ConfirmDialogListener(true, this))
        }
        // Loading starts only after both observers are attached.
        contactManager.loadPendingRequests(this)
    }

    /** After an answer: the home refreshes its list and badge, and this list shows what is left. */
    fun runNotifyBack() {
        // The result carries KEY_RESULT set to RESULT_REFRESH. The reload then shows the list as
        // ContactManager next supplies it.
        setResult(Activity.RESULT_OK, Intent().putExtra("KEY_RESULT", "RESULT_REFRESH"))
        contactManager.loadPendingRequests(this)
    }

    inner class ContactRequestAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var requests: List<DataRecord> = emptyList()

        /**
         * The whole list is swapped and every row is redrawn.
         */
        fun setRequests(requests: List<DataRecord>) {
            this.requests = requests
            notifyDataSetChanged()
        }

        fun getScreenWidth() = resources.displayMetrics.widthPixels

        fun getScreenHeight() = resources.displayMetrics.heightPixels

        override fun getItemCount() = requests.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = LayoutInflater.from(parent.context).inflate(R.layout.cell_contact_request, parent, false)
            // A plain holder; each bind looks its views up by id.
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val request = requests[position]
            val row = holder.itemView
            row.findViewById<TextView>(R.id.title).text = "${request.get("firstname")} ${request.get("name")}"
            // post queues the image loading on the row's thread, so it runs after this bind
            // returns. It receives the row, this adapter and the request.
            row.post(AvatarImageLoader(row, this, request))
            row.findViewById<Button>(R.id.accept).apply {
                text = Translations.translate("networking_action_accept")
                setOnClickListener { contactManager.requestAcceptWithCallback(this@ContactRequestsFragment, request) }
            }
            row.findViewById<Button>(R.id.deny).apply {
                text = Translations.translate("networking_action_deny")
                setOnClickListener { contactManager.requestDenyWithCallback(this@ContactRequestsFragment, request) }
            }
        }
    }
}
