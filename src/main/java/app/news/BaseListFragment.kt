/*
 * Base for list screens: it inflates a layout with swipe-to-refresh, a list, a progress bar and an
 * empty-state view, then fills it from a PageViewModel. onViewCreated binds the views, routes
 * pull-to-refresh to the subclass's reloadData, observes viewModel.pages and makes a
 * ContentUtils.getContent call. Each emission of pages either shows the list and passes the items
 * to showItems, or shows a translated empty message. In both cases the refresh spinner stops. The
 * lateinit views must not be touched before onViewCreated runs.
 */
package app.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pages.PageViewModel
import com.aventri.hfsresearch8285.R
import com.melvovio.app.utils.ContentUtils
import localization.Translations

abstract class BaseListFragment : com.melvovio.app.BaseFragment() {

    protected lateinit var viewModel: PageViewModel
    protected lateinit var newsRecyclerView: RecyclerView
    private lateinit var progressBarView: ProgressBar
    private lateinit var swipeToRefreshView: SwipeRefreshLayout
    private lateinit var emptyView: View

    abstract fun reloadData()
    abstract fun showItems(items: ArrayList<News>)

    private fun handleRefresh() {
        reloadData()
    }

    /**
     * An empty list (count 0) takes the empty-state branch. hideRefreshing runs after both
     * branches, so a pull-to-refresh spinner is cleared whatever arrives.
     */
    private fun onDataLoaded(pages: ArrayList<News>) {
        if (pages.count() > 0) {
            newsRecyclerView.visibility = View.VISIBLE
            progressBarView.visibility = View.GONE
            emptyView.visibility = View.GONE
            showItems(pages)
        } else {
            showEmptyMessage(Translations.get("ask_a_question_label_content_unavailable"))
        }
        hideRefreshing()
    }

    protected fun hideRefreshing() {
        swipeToRefreshView.isRefreshing = false
    }

    protected fun showEmptyMessage(msg: String) {
        newsRecyclerView.visibility = View.GONE
        progressBarView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        // The message goes into tv_message inside the empty view, so the inflated layout must
        // contain that id.
        emptyView.findViewById<TextView>(R.id.tv_message).text = msg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_list_with_swipe_refresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        newsRecyclerView = view.findViewById(R.id.rv_data)
        progressBarView = view.findViewById(R.id.pb_loading)
        swipeToRefreshView = view.findViewById(R.id.swipeRefreshLayout)
        emptyView = view.findViewById(R.id.ll_empty_view)

        // The spinner set by this gesture clears only when onDataLoaded runs or a subclass calls
        // hideRefreshing.
        swipeToRefreshView.setOnRefreshListener { handleRefresh() }

        // The ViewModel is scoped to this fragment, so it outlives configuration changes but is
        // not shared with the host activity.
        viewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)
        // Observing with viewLifecycleOwner stops delivery once the fragment's view is destroyed,
        // which keeps callbacks away from released views.
        viewModel.pages.observe(viewLifecycleOwner) { onDataLoaded(it) }
        ContentUtils.getContent(this, ContentUtils.getContentUrl("1", "list", null))
    }
}
