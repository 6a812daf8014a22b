package com.melvovio.app.utils

import android.view.View
import java.util.TimeZone

/** Exports the user's contacts; app.support.ViewModelHost builds on it. */
open class ContactExporter {
    companion object {
        /** The device's time zone, sent with a contact request. */
        @JvmStatic
        val timezone: String
            get() = TimeZone.getDefault().id

        /** Closes the keyboard over the view before the export's choices show. */
        @JvmStatic
        fun exportCsv(view: View?) {
            if (view != null) ScreenUtils.hideKeyboard(view)
        }
    }
}
