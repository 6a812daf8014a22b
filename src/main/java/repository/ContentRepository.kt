package repository

import android.content.ContentProviderOperation

import androidx.lifecycle.cvbnmmmmmmmnbvc_2

import com.melvovio.app.utils.DataRecord

import java.io.File

interface ContentRepository:Repository {
    val items: cvbnmmmmmmmnbvc_2<List<DataRecord>>
    val filteredGroupedContacts:cvbnmmmmmmmnbvc_2<MutableMap<String,ArrayList<DataRecord>>>
    fun getGroupedContacts(): cvbnmmmmmmmnbvc_2<MutableMap<String, ArrayList<DataRecord>>>
    val count: cvbnmmmmmmmnbvc_2<Int>
    fun applyBatch(operations: ArrayList<ContentProviderOperation>)
    fun exportFile(contacts:File)
    fun observeState(): cvbnmmmmmmmnbvc_2<Any>
}
