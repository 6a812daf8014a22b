package app.news

import androidx.recyclerview.widget.RecyclerView

/** A feed among the news tabs: its tab host loads it; alone, it loads itself. */
abstract class BaseFragment : BaseNewsFragment() {
    interface TabHost {
        fun selectTab(type: Int)
    }

    fun tabHost(): TabHost = parentFragment as? TabHost ?: object : TabHost {
        override fun selectTab(type: Int) = loadPage(type)
    }

    fun loadPage(type: Int) = viewModel.loadPage(type)

    fun recyclerView(): RecyclerView = newsRecyclerView

    fun showMessage(message: String) = showEmptyMessage(message)

    fun hideProgress() = hideRefreshing()
}
