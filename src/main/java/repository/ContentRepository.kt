/*
 * Contract for a contact repository exposing observable records, string-keyed grouped and filtered
 * maps, a count, batched content-provider operations, file export and an untyped state stream.
 */
package repository

import android.content.ContentProviderOperation

import androidx.lifecycle.MutableLiveData

import com.melvovio.app.utils.DataRecord

import java.io.File

interface ContentRepository:Repository {
    val items: MutableLiveData<List<DataRecord>>
    val filteredGroupedContacts:MutableLiveData<MutableMap<String,ArrayList<DataRecord>>>
    fun getGroupedContacts(): MutableLiveData<MutableMap<String, ArrayList<DataRecord>>>
    val count: MutableLiveData<Int>
    fun applyBatch(operations: ArrayList<ContentProviderOperation>)
    fun exportFile(contacts:File)
    fun observeState(): MutableLiveData<Any>
}
