package com.melvovio.app.utils

import android.os.SystemClock
import android.view.View

/** A click listener that lets through one click per interval (ms), so a double tap acts once. */
abstract class DebouncedClickListener(private val interval: Long) : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onDebouncedClick(v: View?)

    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < interval) return
        lastClick = now
        onDebouncedClick(v)
    }
}
