/*
 * Gives the gallery its host activity, a subscription container and the image view at each photo
 * index.
 */
package app.gallery

import android.app.Activity
import android.widget.ImageView
import io.reactivex.disposables.CompositeDisposable

interface GalleryHost {
    fun getActivity(): Activity?
    fun getDisposable(): CompositeDisposable?
    fun getImageView(index: Int): ImageView?
}
