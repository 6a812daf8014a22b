package app.news

import androidx.recyclerview.widget.RecyclerView

/** A news list in the terms its screens use: loadNews fetches, showNews shows. */
abstract class BaseNewsFragment : BaseListFragment() {
    abstract fun loadNews()
    abstract fun showNews(list: ArrayList<News>)

    protected val recyclerView: RecyclerView
        get() = newsRecyclerView

    override fun reloadData() = loadNews()

    override fun showItems(items: ArrayList<News>) = showNews(items)

    open fun clearViews() {}
}
