/*
 * Repository whose only member is an observable state stream of untyped values.
 */
package repository

import androidx.lifecycle.MutableLiveData

interface StateRepository:Repository {
    fun observeState(): MutableLiveData<Any>
}
