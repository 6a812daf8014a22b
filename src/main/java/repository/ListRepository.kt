package repository

import androidx.lifecycle.cvbnmmmmmmmnbvc_2

import com.melvovio.app.utils.DataRecord

interface ListRepository:Repository{
     val itemList:cvbnmmmmmmmnbvc_2<ArrayList<DataRecord>>
     fun observeState(): cvbnmmmmmmmnbvc_2<Any>
}
