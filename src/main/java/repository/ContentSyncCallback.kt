/*
 * Callback contract for loading, refresh, errors, removal or unselection of a contact, operation
 * results and file saving; onFileSaved accepts null.
 */
package repository

import com.melvovio.app.utils.DataRecord

import java.io.File

interface ContentSyncCallback  {
    fun setLoading(loading: Boolean)
    fun onItemsLoaded(update: String, filteredItems: List<DataRecord>)
    fun onRefresh()
    fun onError(message: String)
    fun onContactRemoved(cxt: DataRecord)
    fun onContactUnselected(cxt: DataRecord)
    fun onResult(message: String,result: Boolean)
    fun onFileSaved(it: File?)
    fun onStart()
}
