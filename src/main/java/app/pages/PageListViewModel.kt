/*
 * Loads the tab list from the repository on an IO thread and exposes it read-only via
 * pagesLiveData, keeping the mutable pages private. Each Triple carries an Int and two Strings
 * exactly as getTabs returns them.
 */
package app.pages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.news.NewsRepository
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable

class PageListViewModel : ViewModel() {
    private val newsRepository = NewsRepository()
    private val pages = MutableLiveData<ArrayList<Triple<Int,String,String>>>()
    private val disposables = CompositeDisposable()

    val pagesLiveData: LiveData<ArrayList<Triple<Int,String,String>>>
        get() = pages

    /**
     * Each call starts a new fetch, and whichever result arrives last replaces the list held in
     * pages.
     */
    fun loadPages() {
        Observable.fromCallable {
            newsRepository.getTabs()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { error ->
            }
            .subscribe({ pagesList ->
                pages.value = pagesList
            }, {})
    }


    /**
     * Clears the disposables container when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
