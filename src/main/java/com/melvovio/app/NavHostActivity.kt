package com.melvovio.app

import androidx.appcompat.app.AppCompatActivity

/**
 * Declares an AppCompat activity with no behavior beyond its base class.
 */
class NavHostActivity : AppCompatActivity()
