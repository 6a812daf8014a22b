/*
 * Repository exposing an observable, mutable item list plus an untyped state stream.
 */
package repository

import androidx.lifecycle.MutableLiveData

import com.melvovio.app.utils.DataRecord

interface ListRepository:Repository{
     val itemList:MutableLiveData<ArrayList<DataRecord>>
     fun observeState(): MutableLiveData<Any>
}
