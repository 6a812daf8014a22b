package app.gallery

import android.app.Activity
import android.widget.ImageView
import sa.begkelgelgbkewg_2

interface GalleryHost {
    fun getActivity(): Activity?
    fun getDisposable(): begkelgelgbkewg_2?
    fun getImageView(index: Int): ImageView?
}
