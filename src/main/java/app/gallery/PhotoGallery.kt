/*
 * Shows a list of photos in an in-app zoomable lightbox on SDK versions above 18. On 18 and below
 * it starts a separate Gallery activity instead. On the lightbox path, openGallery builds an
 * overlay bound to the starting photo. Each page change then calls refreshPhoto, which points the
 * lightbox at that photo's host image view and rebinds the overlay's caption and share button. The
 * lightbox and overlay fields hold the current session and are replaced on each openGallery call.
 * A missing host activity makes openGallery do nothing.
 */
package app.gallery

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.aventri.hfsresearch8285.R
import com.melvovio.app.modules.Gallery
import com.melvovio.app.utils.DialogUtils
import com.melvovio.app.utils.ViewGroupUtils

import io.reactivex.disposables.CompositeDisposable
import viewer.Lightbox

class PhotoGallery(private val imageView: GalleryHost, val shareEnabled: Boolean) {

    private inner class OverlayView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

        init {
            inflate(context, R.layout.view_photo_overlay, this)
            setBackgroundColor(Color.TRANSPARENT)
        }

        /**
         * Sets the caption, which is blank for a null message, and routes share taps to
         * ShareHelper with the given disposable.
         */
        fun bind(photo: Photo, disposable: CompositeDisposable) {
            findViewById<TextView>(R.id.message).text = photo.message
            // When sharing is off the share icon is set to GONE, so the listener attached below
            // never receives taps.
            if (!shareEnabled) {
                findViewById<ImageView>(R.id.share).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.share).setOnClickListener { onShareClick(photo, disposable, it) }
        }

        private fun onShareClick(photo: Photo, disposable: CompositeDisposable, view: View) {
            ShareHelper().showShareOptions(context, photo.url, photo.message, disposable)
        }
    }

    /**
     * Runs on every lightbox page change. Without a host disposable, neither the lightbox view nor
     * the overlay is updated. The index must lie within photos, or photos[index] throws.
     */
    private fun refreshPhoto(gallery: PhotoGallery, photos: ArrayList<Photo>, index: Int) {
        imageView.getDisposable()?.let { disposable ->
            imageView.getImageView(index)?.let {
                lightbox?.updateView(it)
            }
            overlay?.bind(photos[index], disposable)
        }
    }

    private var lightbox: Lightbox<Photo>? = null
    private var overlay: OverlayView? = null

    /**
     * Replaces the overlay field with a new view built on the activity. It is bound only when the
     * host has a disposable, and it must run before setOverlay reads the field.
     */
    private fun showOverlay(host: GalleryHost, photos: ArrayList<Photo>, index: Int) {
        host.getActivity()?.let { activity ->
            overlay = OverlayView(activity)
            host.getDisposable()?.let { disposable ->
                overlay!!.bind(photos[index], disposable)
            }
        }
    }

    private fun loadImage(it: ImageView, data: Photo) =
        DialogUtils.loadInto(it, data.url, R.drawable.placeholder_image)

    fun openGallery(photos: ArrayList<Photo>, index: Int) {
        imageView.getActivity()?.let { activity ->
            if (Build.VERSION.SDK_INT > 18) {
                val builder = Lightbox.Builder(activity, photos) { i, data ->
                    loadImage(i, data)
                }
                    .startPosition(index)
                    .onPageSelected {
                        refreshPhoto(
                            this,
                            photos,
                            it
                        )
                    }
                builder.setStartView(imageView.getImageView(index))
                builder.setPageMargin(ViewGroupUtils.dpToPx(1))
                builder.setOffscreenLimit(0)
                builder.setZoomable(true)
                builder.setDismissOnSwipe(true)
                showOverlay(imageView, photos, index)
                builder.setOverlay(overlay)
                // The built lightbox is kept so that refreshPhoto can call updateView on later
                // page changes.
                lightbox = builder.build()
            } else {
                // Older devices fall back to the Gallery activity
                val intent = Intent(imageView.getActivity(), Gallery::class.java)
                val extras = Bundle()
                // Packs the list into flat strings: each URL followed by a comma, and each message
                // (empty when null) followed by ";;". For example, (a, "x") and (b, null) give
                // "a,b," and "x;;;;".
                var urls = ""
                var messages = ""
                for (photo in photos) {
                    urls += photo.url + ","
                    messages += (photo.message ?: "") + ";;"
                }

                extras.putString("urls", urls)
                extras.putString("messages", messages)
                extras.putInt("index", index)
                // The receiving activity gets the start index and the share flag alongside the
                // packed strings.
                extras.putBoolean("share", shareEnabled)
                intent.putExtras(extras)

                activity.startActivity(intent)
            }
        }
    }

}
