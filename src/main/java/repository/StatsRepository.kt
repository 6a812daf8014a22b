/*
 * Repository exposing an observable total, grouped and filtered stats as string-keyed maps of
 * record lists, and a state stream.
 */
package repository

import androidx.lifecycle.MutableLiveData

import com.melvovio.app.utils.DataRecord

interface StatsRepository:Repository {
    val total: MutableLiveData<Int>
    fun observeState(): MutableLiveData<Any>
    fun getGroupedStats(): MutableLiveData<MutableMap<String, List<DataRecord>>>
    fun getFilteredStats(): MutableLiveData<MutableMap<String, List<DataRecord>>>
}
