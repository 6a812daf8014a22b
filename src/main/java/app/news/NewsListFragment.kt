/*
 * Shows the news list and opens a detail screen for a tapped row. onViewCreated records an
 * optional launcher parameter and then calls loadNews. loadNews asks the view model for page 1
 * when online; offline, it shows a no-internet message instead. Each showNews call installs a
 * fresh adapter. That adapter hides empty fields, turns each GMT date into relative "time ago"
 * text, and writes that text back onto the News item. A tap passes the item's fields as extras
 * whose keys match what NewsDetailFragment reads.
 */
package app.news

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import localization.Translations
import com.aventri.hfsresearch8285.R
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.TimeUtils
import com.melvovio.app.views.MelvovioTextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsListFragment : BaseNewsFragment() {
    /**
     * Emptied by clearViews when the view is destroyed.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun loadNews() {
        // Offline, nothing is requested: the message replaces the content and the refresh
        // indicator is stopped.
        if (NetworkUtils.isConnected()) {
            viewModel.loadPage(1)
        } else {
            showEmptyMessage(Translations.getLabel("checkin_label_no_internet"))
            hideRefreshing()
        }
    }

    override fun showNews(list: ArrayList<News>) {
        // Each call replaces both the layout manager and the adapter, so the whole list is rebuilt
        // from the given items.
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = NewsAdapter(list)
    }

    private inner class NewsAdapter(private val items: ArrayList<News>) : RecyclerView.Adapter<NewsViewHolder>() {
        /**
         * Set to 1 in init and returned for every position, so all rows share one layout.
         */
        private val viewType: Int
        private val screenWidth = resources.displayMetrics.widthPixels
        private var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        init {
            viewType = 1
            // Stored dates are read as GMT before being turned into relative times.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))
        }

        /**
         * No "showDataFromDB" extra is sent, so the detail screen binds from these strings instead
         * of loading the item.
         */
        private fun openNewsDetail(newsItem: News) {
            val intent = Intent()
            intent.putExtra("id", newsItem.id)
            intent.putExtra("newsTitle", newsItem.title)
            intent.putExtra("desc", newsItem.description)
            intent.putExtra("time", newsItem.time)
            intent.putExtra("image", newsItem.image)
            Navigator.openFragment(activity, intent, NewsDetailFragment::class.java, Translations.getLabel("news_title_detail"))
        }

        /**
         * The view type is ignored; every row uses the big item layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): NewsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.layout_news_item_big, parent, false)
            return NewsViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            return viewType
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val newsItem = items[position]

            if (StringUtils.isEmpty(newsItem.title)) {
                holder.titleView.visibility = View.GONE
            } else {
                holder.titleView.visibility = View.VISIBLE
                holder.titleView.text = newsItem.title
            }

            if (StringUtils.isEmpty(newsItem.image)) {
                holder.imageView.visibility = View.GONE
            } else {
                holder.imageView.visibility = View.VISIBLE

                ImageLoader.loadResized(
                    holder.imageView,
                    newsItem.image,
                    0,
                    screenWidth,
                    R.drawable.form_picture
                )
            }

            if (StringUtils.isEmpty(newsItem.date)) {
                holder.timeView.visibility = View.GONE
            } else {
                holder.timeView.visibility = View.VISIBLE

                // Falls back to the current time when the date can't be parsed
                val date = try {
                    dateFormat.parse(newsItem.date)
                } catch (e: Exception) {
                    Date()
                }

                // The short form is shown here, while both the short and the long forms are saved
                // on the item, reflecting the moment of the latest bind.
                val fullDate = TimeUtils.getShortTimeAgo(date.time)

                holder.timeView.text = fullDate

                newsItem.setShortTimeAgo(fullDate)
                newsItem.setTimeAgo(TimeUtils.getTimeAgo(date.time))
            }

            // The row stores its current item in its tag, and the click handler reads the tag
            // back, so a recycled row opens the item it is showing now.
            holder.itemView.tag = newsItem
            holder.itemView.setOnClickListener { v -> openNewsDetail(v.tag as News) }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: MelvovioTextView
        val timeView: TextView
        val imageView: ImageView

        init {
            titleView = view.findViewById(R.id.tvTitle)
            timeView = view.findViewById(R.id.tvTime)
            imageView = view.findViewById(R.id.ivNews)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        // The launcher is tracked only when the "launcherid" key is present.
        if (arguments != null && arguments.containsKey("launcherid")) {
            Analytics.trackParameter("launcher", arguments.getString("launcherid", null))
        }

        // Loading starts again each time the view is created.
        loadNews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Overrides the base class hook so that destroying the view empties this fragment's cache.
     */
    override fun clearViews() {
        viewCache.clear()
    }
}
