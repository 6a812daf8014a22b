/*
 * Keeps two lists, the contacts and the search results, and flattens them into rows, the caller's
 * list, which each rebuild clears and refills in place. Both lists are grouped under header
 * strings, or, while a query is active, the filtered rows stand in for them. Rows that are not
 * DataRecords are headers, drawn in bold from toString; contacts get the view type passed as mode.
 * A selection set tints rows and disables taps, and the listener fragment hears of taps, long
 * presses and contacts with no interests field.
 */
package contacts

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvovio.app.utils.DataRecord

/**
 * The contacts home's list: the connected contacts, then the sent requests, each behind its
 * header and, in a name or company order, grouped under the initial or the company.
 */
class ContactAdapter(
    private val showInterest: Boolean,
    private val rows: ArrayList<Any>,
    private val mode: Int,
    private var showingInterest: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var listener: ContactBaseFragment? = null
    private var contacts: List<Any> = emptyList()
    private var searchResults: List<Any> = emptyList()
    private var contactsOrder = ""
    private var searchResultsOrder = ""
    /**
     * Non-null while a query is active; rebuild then uses it in place of both grouped lists.
     */
    private var filtered: List<Any>? = null
    private val selected = ArrayList<DataRecord>()

    /**
     * While any contact is selected, the list is in selection mode and row taps and long presses
     * are ignored.
     */
    val isSelectionMode: Boolean
        get() = selected.isNotEmpty()

    fun setContacts(sortBy: String, list: ArrayList<Any>) {
        contacts = list
        contactsOrder = sortBy
        rebuild()
    }

    fun setSearchResults(sortBy: String?, list: ArrayList<Any>) {
        searchResults = list
        searchResultsOrder = sortBy ?: ""
        rebuild()
    }

    /** Shows only the items' contacts whose name or company holds the query; all again when it is empty. True when one is shown. */
    fun filter(query: String, items: List<Any>?): Boolean {
        // A null items list also clears the filter, as the fragment passes null for an empty
        // query.
        filtered = if (query.isEmpty() || items == null) null else matching(query, items)
        rebuild()
        // matching adds a header only before a matching contact, so this is true exactly when some
        // contact matched.
        return rows.any { it is DataRecord }
    }

    fun contactCount() = (contacts + searchResults).count { it is DataRecord }

    fun selectedCount() = selected.size

    /**
     * A copy, so callers may loop over it while deselecting contacts.
     */
    fun selected(): List<DataRecord> = ArrayList(selected)

    fun selectContact(contact: DataRecord) {
        selected.add(contact)
        notifyDataSetChanged()
    }

    fun deselectContact(contact: DataRecord) {
        selected.remove(contact)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    /**
     * Drops the contact from every list it may be in, including the active filter, so it also
     * leaves the rows shown while a query is active.
     */
    fun removeContact(contact: DataRecord) {
        selected.remove(contact)
        contacts = contacts - contact
        searchResults = searchResults - contact
        filtered = filtered?.minus(contact)
        rebuild()
    }

    fun isShowingInterest() = showingInterest

    fun showInterest() {
        showingInterest = true
        notifyDataSetChanged()
    }

    fun hideInterest() {
        showingInterest = false
        notifyDataSetChanged()
    }

    private fun rebuild() {
        rows.clear()
        rows.addAll(filtered ?: grouped(contactsOrder, contacts) + grouped(searchResultsOrder, searchResults))
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * Headers use type 0, so mode is expected to differ from 0: a contact row is bound through
     * text2, which only the two-line layout has.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is DataRecord) mode else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) android.R.layout.simple_list_item_1 else android.R.layout.simple_list_item_2
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        val title = holder.itemView.findViewById<TextView>(android.R.id.text1)
        if (item !is DataRecord) {
            title.text = item.toString()
            title.setTypeface(null, Typeface.BOLD)
            return
        }
        title.text = fullName(item)
        // Function and company, with blank ones dropped, joined by " · "; e.g. "CTO" and "" give
        // "CTO".
        val details = listOf(item.getField("function"), item.getField("company")).filter { it.isNotEmpty() }.toMutableList()
        if (showInterest && showingInterest) {
            // A contact with no interests field is reported to the listener on each bind until the
            // field exists.
            if (item.get("interests") == null) listener?.onContactInterestAdded(item)
            item.getField("interests").takeIf { it.isNotEmpty() }?.let { details.add(it) }
        }
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = details.joinToString(" · ")
        holder.itemView.setBackgroundColor(if (item in selected) Color.parseColor("#dde3ea") else Color.TRANSPARENT)
        holder.itemView.setOnClickListener {
            // The listener's click call comes before the detail call.
            if (!isSelectionMode) {
                listener?.onContactClicked(item)
                listener?.openContactDetail(item)
            }
        }
        holder.itemView.setOnLongClickListener {
            if (!isSelectionMode) listener?.confirmRemoval(item)
            true
        }
    }

    companion object {
        fun fullName(contact: DataRecord) = (contact.getField("firstname") + " " + contact.getField("name")).trim()

        /** The list with a group header before each new initial (name orders) or company (company order). */
        fun grouped(sortBy: String, list: List<Any>): List<Any> {
            val rows = ArrayList<Any>()
            var group: String? = null
            for (item in list) {
                if (item is DataRecord) {
                    val key = when (sortBy) {
                        "SORT_COMPANY" -> item.getField("company")
                        "SORT_LAST_NAME" -> item.getField("name").take(1).uppercase()
                        "SORT_FIRST_NAME" -> item.getField("firstname").take(1).uppercase()
                        else -> null
                    }
                    // A header is added only where the key changes, so the list must already be
                    // sorted by that key; e.g. Adams, Baker, Brown under SORT_LAST_NAME give A,
                    // Adams, B, Baker, Brown.
                    if (key != null && key != group) rows.add(key)
                    group = key
                }
                rows.add(item)
            }
            return rows
        }

        /** The items' contacts that match the query, each kept behind its section header. */
        fun matching(query: String, items: List<Any>): List<Any> {
            val rows = ArrayList<Any>()
            var header: Any? = null
            for (item in items) {
                // A header is held back and added only before its first matching contact, so
                // sections with no match drop out.
                if (item !is DataRecord) {
                    header = item
                } else if (fullName(item).contains(query, true) || item.getField("company").contains(query, true)) {
                    header?.let { rows.add(it) }
                    header = null
                    rows.add(item)
                }
            }
            return rows
        }
    }
}
