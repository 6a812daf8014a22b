/*
 * Shows a vertical list of Twitter items and opens a tapped item's status page in a browser. Once
 * the view exists, onViewCreated sends an optional analytics event and calls loadNews. loadNews
 * either selects the Twitter tab on the tab host or reports that there is no connection. showNews
 * installs a fresh adapter over the list it is given. Each row shows the item's unescaped title
 * and a relative age parsed from its GMT date string.
 */
package app.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aventri.hfsresearch8285.R
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.DateFormatter
import com.melvovio.app.utils.IntentUtils
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.PreferenceUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.views.LoopdTextView
import com.melvovio.app.views.MelvovioTextView
import localization.Translations
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsFragment : BaseFragment() {

    override fun loadNews() {
        // With no connection nothing is requested, and the progress indicator is hidden so it does
        // not spin forever.
        if (NetworkUtils.isConnected()) {
            // No fetch happens in this method; the load is driven by selecting TYPE_TWITTER on the
            // tab host.
            tabHost().selectTab(NewsRepository.TYPE_TWITTER)
        } else {
            showMessage(Translations.get("checkin_label_no_internet"))
            hideProgress()
        }
    }

    override fun showNews(news: ArrayList<News>) {
        // Each call replaces both the layout manager and the adapter, so a refresh rebuilds the
        // list from the new ArrayList instead of updating rows in place.
        recyclerView().layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView().adapter = NewsAdapter(news)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The event is sent only when the arguments carry "typeid", whose value is passed as the
        // third argument.
        arguments?.takeIf { it.containsKey("typeid") }?.let {
            Analytics.tracker.trackEvent("twitter", "news", it.getString("typeid"))
        }

        loadNews()
    }

    private inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: MelvovioTextView = view.findViewById(R.id.tvTitle)
        val time: LoopdTextView = view.findViewById(R.id.tvTime)
    }

    private inner class NewsAdapter(private val news: ArrayList<News>) : RecyclerView.Adapter<NewsViewHolder>() {

        /**
         * Server dates are fixed-width "yyyy-MM-dd HH:mm:ss" text in GMT, so 10:00:00 is read as
         * 10:00 GMT whatever the device's zone is.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        /**
         * Flags that an external link was opened, then builds the status address from fromUser and
         * idStr and logs it. The address is launched only while the fragment still has a context.
         */
        private fun openTwitterUrl(n: News) {
            PreferenceUtils.Links.setExternalLinkOpened(true)
            val url = "https://twitter.com/${n.fromUser}/status/${n.idStr}"
            com.melvovio.app.utils.AppLogger.LogWriter.log("News : Twitter", "Opening url : $url")
            context?.let {
                IntentUtils.openUrl(it, url)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_news_item_big, parent, false)
            return NewsViewHolder(view)
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val n = news[position]

            // Rows are recycled, so visibility is set in both branches; otherwise a row reused
            // from an item without a title could stay hidden or show stale text.
            if (StringUtils.isEmpty(n.title)) {
                holder.title.visibility = View.GONE
            } else {
                holder.title.visibility = View.VISIBLE
                // The listener reads the item back from the tag at click time, so it always acts
                // on the item bound most recently.
                holder.title.tag = n
                holder.title.setModeType(2)
                holder.title.setModeType(0)
                holder.title.setModeType(4)
                holder.title.text = StringUtils.unescape(n.title)
                holder.title.text = StringUtils.unescape(n.title)
                holder.title.setOnClickListener {
                    openTwitterUrl(it.tag as News)
                }
            }

            if (StringUtils.isEmpty(n.date)) {
                holder.time.visibility = View.GONE
            } else {
                holder.time.visibility = View.VISIBLE
                // An unparsable date falls back to the current time, so the row shows the age of
                // "now" instead of failing the bind.
                val date = try {
                    dateFormat.parse(n.date)
                } catch (e: Exception) {
                    Date()
                }
                holder.time.text = DateFormatter.formatRelative(date.time)
            }

            // The whole row opens the same status page as the title.
            holder.itemView.tag = n
            holder.itemView.setOnClickListener {
                openTwitterUrl(it.tag as News)
            }
        }

        override fun getItemCount(): Int = news.size
    }
}
