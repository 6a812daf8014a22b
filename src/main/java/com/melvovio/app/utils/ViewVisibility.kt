/*
 * Sets a view's visibility: makeVisible and makeGone hand on to show and hide, and the View.show()
 * and View.hide() extensions call the same object.
 */
package com.melvovio.app.utils

import android.view.View

object ViewVisibility {
    @JvmStatic
    fun makeVisible(view: View) = show(view)

    @JvmStatic
    fun makeGone(view: View) = hide(view)

    @JvmStatic
    fun makeInvisible(view: View) {
        view.visibility = View.INVISIBLE
    }

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }
}

fun View.show() = ViewVisibility.show(this)

fun View.hide() = ViewVisibility.hide(this)
