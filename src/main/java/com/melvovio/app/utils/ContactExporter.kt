package com.melvovio.app.utils

import java.util.TimeZone

/** Exports the user's contacts; app.support.ViewModelHost builds on it. */
open class ContactExporter {
    companion object {
        /** The device's time zone, sent with a contact request. */
        @JvmStatic
        val timezone: String
            get() = TimeZone.getDefault().id
    }
}
