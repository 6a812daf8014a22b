/*
 * Shows one news item, identified by the "id" argument, and closes itself when that id is missing
 * or empty. Its content comes either straight from the argument strings or, when "showDataFromDB"
 * is true, from an ItemViewModel that is observed and then asked to load the id. bindDetails
 * stores the title, description and image URL as view tags, and shareNews later reads those tags
 * back. As a result, a share sends whatever was last bound. The share menu action may first ask
 * for a permission, in which case the share resumes from onRequestPermissionsResult.
 */
package app.news

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import localization.Translations
import app.gallery.Photo
import app.pages.ItemViewModel
import com.aventri.hfsresearch8285.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.ContentUtils
import com.melvovio.app.utils.EventSession
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.PermissionUtils
import com.melvovio.app.utils.ShareUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.UrlUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.views.ExpandableHtmlDescriptionView
import com.melvovio.app.views.HtmlDescriptionView
import viewer.Lightbox
import io.reactivex.disposables.CompositeDisposable

class NewsDetailFragment : BaseFragment() {
    /**
     * Emptied by clearViews when the view is destroyed.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Set from the "id" argument in onViewCreated; while it is null, share analytics and item
     * loading are skipped.
     */
    private var newsId: String? = null
    /**
     * Handed to ShareUtils.shareWithImage and cleared in onDestroyView, so anything it holds is
     * disposed when the view goes away.
     */
    private val tracker: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The share action exists only when the session's share setting equals "1"; otherwise the
        // menu has no share item.
        if (FeatureFlags.isEqual("1", EventSession.getInstance().getShareSetting())) {
            // 434 is the id of the share menu item
            menu.add(Menu.NONE, 434, Menu.NONE, Translations.getLabel("news_action_share")).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                // The share icon is tinted with the translated "navigationColor".
                icon = ViewUtils.getTintedDrawable(activity!!, R.drawable.icon_share, Translations.getColor("navigationColor"))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_news_detail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tracker.clear()
        clearViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            434 -> {
                // 717 is the request code of the permission needed for sharing
                if (PermissionUtils.needsPermission(context)) {
                    PermissionUtils.requestPermission(activity, 717)
                } else {
                    shareNews()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 717) {
            // Shares only if the first result is a grant; an empty result array or a denial does
            // nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareNews()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        val id = arguments?.getString("id")

        // With no arguments, or a null or empty id, the fragment closes without binding anything.
        if (arguments == null || id.isNullOrEmpty()) {
            Navigator.closeFragment(this)
        } else {
            newsId = id
            // Defaults to false, so a caller that omits the flag gets the fields bound from the
            // argument strings.
            val showDataFromDatabase = arguments.getBoolean("showDataFromDB", false)

            ContentUtils.setTrackingInfo(this, ContentUtils.buildTrackingInfo("1", "detail", newsId))

            // Binds directly from the arguments; no loading happens on this path.
            if (!showDataFromDatabase)  {
                val newsTitle = arguments.getString("newsTitle")
                val time = arguments.getString("time")
                val desc = arguments.getString("desc")
                val image = arguments.getString("image")
                bindDetails(view, newsTitle, arguments.getString("time"), desc, image)
            } else {
                // The ViewModel is scoped to this fragment.
                val itemViewModel = ViewModelProviders.of(this)
                    .get(ItemViewModel::class.java)
                // Each emitted item rebinds the view, but the time text always comes from the
                // "time" argument rather than from the item.
                itemViewModel.item.observe(this,
                    Observer { item: News ->
                        val time1 = arguments!!.getString("time")
                        bindDetails(view, item.title, time1, item.description, item.image)
                    })
                // Starts the load; results reach the view only through the observer above.
                newsId?.let { itemViewModel.loadItem(it) }
            }
        }
    }

    private fun shareNews() {
        // Returns quietly if the view has not been created yet or is already gone.
        val view = view ?: return
        val imageView = view.findViewById<ImageView>(R.id.ivPicture)
        val titleView = view.findViewById<TextView>(R.id.tvTitle)
        val descriptionView = view.findViewById<ExpandableHtmlDescriptionView>(R.id.description)
        // These tags are null when bindDetails never received that field or received it empty,
        // because only the non-empty branch sets a tag.
        val title = titleView.tag as String?
        val description = descriptionView.tag as String?
        val image = imageView.tag as String?
        var url = ""
        val message: String

        // With title "A" and description "B", the message is "A \nB" plus the web app URL; with no
        // title, both message and URL stay empty even if a description exists.
        if (title != null) {
            url = UrlUtils.webappUrl(activity)
            message = if (description == null) title else "$title \n$description"
        } else {
            message = ""
        }

        // Without an image URL the share is text only; otherwise the image share gets the tracker
        // that onDestroyView clears.
        if (image == null) {
            ShareUtils.shareText(activity, Translations.getLabel("session_action_share"), message, url)
        } else {
            ShareUtils.shareWithImage(0, activity, title, message, image, tracker)
        }

        // The analytics event is recorded only when the id is known.
        newsId?.let { Analytics.trackEvent("share", "newsitem", it) }
    }

    /**
     * For each field, null leaves its view untouched, empty hides the view, and any other value
     * shows it. Title, description and image also get their value stored as a tag for shareNews;
     * time gets no tag.
     */
    private fun bindDetails(view: View, newsTitle: String?, time: String?, desc: String?, image: String?) {
        if (newsTitle != null) {
            val title = view.findViewById<TextView>(R.id.tvTitle)

            if (StringUtils.isEmpty(newsTitle)) {
                title.visibility = View.GONE
            } else {
                // Bold is derived from the view's current typeface, so its family is kept.
                title.typeface = Typeface.create(title.typeface, Typeface.BOLD)
                title.visibility = View.VISIBLE
                title.text = newsTitle
                title.tag = newsTitle
            }
        }

        if (time != null) {
            val timeView = view.findViewById<TextView>(R.id.tvTime)

            if (StringUtils.isEmpty(time)) {
                timeView.visibility = View.GONE
            } else {
                timeView.visibility = View.VISIBLE
                timeView.text = time
            }
        }

        if (desc != null) {
            val description = view.findViewById<HtmlDescriptionView>(R.id.description)

            if (StringUtils.isEmpty(desc)) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.setHtml(desc)
                description.tag = desc
            }
        }

        if (image != null) {
            val pictureView = view.findViewById<ImageView>(R.id.ivPicture)

            if (image.isEmpty()) {
                pictureView.visibility = View.GONE
            } else {
                pictureView.visibility = View.VISIBLE
                // The screen width is used as the target size for the resized load below.
                val screenWidth = resources.displayMetrics.widthPixels
                pictureView.tag = image

                // Tap-to-zoom is wired only above API level 18; on older devices the picture still
                // loads but has no click action.
                if (Build.VERSION.SDK_INT > 18) {
                    // Opens the picture in a full screen viewer
                    pictureView.setOnClickListener {
                        // The lightbox holds a single photo, and its loader callback loads each
                        // page's URL with the same placeholder.
                        val photos = ArrayList<Photo>()
                        photos.add(Photo(image, null))
                        Lightbox.Builder(context, photos) { photoView, value ->
                            ImageLoader.load(
                                photoView,
                                value.url,
                                R.drawable.placeholder_image
                            )
                        }
                            .setPageMargin(ViewUtils.dpToPx(1))
                            .setOffscreenLimit(0)
                            .setZoomable(true)
                            .setDismissOnSwipe(true)
                            .build()
                    }
                }

                ImageLoader.loadResized(
                    pictureView,
                    image,
                    0,
                    screenWidth,
                    R.drawable.placeholder_image
                )
            }
        }

        // The background colour is applied on every bind, whichever fields were provided.
        view.findViewById<View>(R.id.viewBackground).setBackgroundColor(Translations.getColor("navbarColor"))
    }

    fun clearViews() {
        viewCache.clear()
    }

    companion object
}
