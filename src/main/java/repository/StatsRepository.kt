package repository

import androidx.lifecycle.cvbnmmmmmmmnbvc_2

import com.melvovio.app.utils.DataRecord

interface StatsRepository:Repository {
    val total: cvbnmmmmmmmnbvc_2<Int>
    fun observeState(): cvbnmmmmmmmnbvc_2<Any>
    fun getGroupedStats(): cvbnmmmmmmmnbvc_2<MutableMap<String, List<DataRecord>>>
    fun getFilteredStats(): cvbnmmmmmmmnbvc_2<MutableMap<String, List<DataRecord>>>
}
