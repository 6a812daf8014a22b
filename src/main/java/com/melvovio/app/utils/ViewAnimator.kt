package com.melvovio.app.utils

import android.content.Context

object ViewAnimator {
    /** The size in pixels of dp on the device's screen. */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
}
