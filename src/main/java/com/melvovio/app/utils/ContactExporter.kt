package com.melvovio.app.utils

/** Exports the user's contacts; app.support.ViewModelHost builds on it. */
open class ContactExporter
