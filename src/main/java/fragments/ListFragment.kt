/*
 * Shows a feed of posts in a vertical list. When its view is created it asks the view model for
 * the page of the feed type given in the "type" argument, or shows the no-internet message when
 * offline. showNews puts a fresh layout manager and adapter over the list it is given, and tapping
 * a row opens that post's link.
 */
package fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.news.BaseNewsFragment
import app.news.News
import com.aventri.hfsresearch8285.R
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.IntentUtils
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.StringUtils
import localization.Translations

/** A feed of the type in argument "type" (facebook, instagram); a post opens its link. */
open class ListFragment : BaseNewsFragment() {
    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadNews()
    }

    override fun loadNews() {
        if (NetworkUtils.isConnected()) {
            // A missing "type" argument, or missing arguments, loads type 0.
            viewModel.loadPage(arguments?.getInt("type") ?: 0)
        } else {
            // Offline, no page is requested, so the message takes the list's place and the refresh
            // indicator is hidden at once.
            showEmptyMessage(Translations.get("checkin_label_no_internet"))
            hideRefreshing()
        }
    }

    override fun showNews(list: ArrayList<News>) {
        // Each call replaces the adapter, so the rows show only the list passed to the latest
        // call.
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.layout_news_item_big, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val news = list[position]
                holder.itemView.findViewById<TextView>(R.id.tvTitle).text = news.title
                holder.itemView.findViewById<TextView>(R.id.tvTime).text = news.date
                val image = holder.itemView.findViewById<ImageView>(R.id.ivNews)
                // Holders are reused, so visibility is set in both cases; otherwise a post without
                // an image could keep the image state of the previous post in that row.
                image.visibility = if (StringUtils.isEmpty(news.imageUrl)) View.GONE else View.VISIBLE
                if (!StringUtils.isEmpty(news.imageUrl)) ImageLoader.load(image, news.imageUrl)
                // A post with an empty URL still gets a listener, which then does nothing.
                holder.itemView.setOnClickListener { if (!StringUtils.isEmpty(news.url)) IntentUtils.openUrl(it.context, news.url) }
            }

            override fun getItemCount() = list.size
        }
    }
}
