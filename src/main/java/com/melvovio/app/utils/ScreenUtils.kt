package com.melvovio.app.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object ScreenUtils {
    /** The size in pixels of dp on the device's screen. */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    /** Takes the keyboard away from the view's window as a panel covers its content. */
    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
