/*
 * Fetches one news item by id off the main thread and publishes it through item, which observers
 * watch after calling loadItem.
 */
package app.pages

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.news.News
import app.news.NewsRepository
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ItemViewModel : ViewModel() {
    private val newsRepository = NewsRepository()

    val item = MutableLiveData<News>()

    // Load the item by id
    fun loadItem(id: String) {
        // fromCallable defers the lookup until subscription, so it runs on the io scheduler, while
        // item.value is set on the main thread as LiveData requires.
        Observable.fromCallable {
            newsRepository.getNewsById(id)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { error ->
            }
            .subscribe({ news ->
                item.value = news
            }, {})
    }

}
