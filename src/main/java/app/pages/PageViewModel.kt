/*
 * Fetches the news list for a page index on an IO thread and posts it to pages on the main thread,
 * so observers receive each new list after loadPage.
 */
package app.pages

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.news.News
import app.news.NewsRepository
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PageViewModel: ViewModel() {
    private val newsRepository = NewsRepository()
    val pages = MutableLiveData<ArrayList<News>>()

    // Load the page by index
    fun loadPage(pageIndex: Int) {
            // Wrapping the call defers it until subscription, so it runs on the io scheduler.
            Observable.fromCallable {
                newsRepository.getNews(pageIndex)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { error ->
                }
                .subscribe({ news ->
                    pages.value = news
                }, {})
    }


}
