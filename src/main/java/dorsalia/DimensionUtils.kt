/*
 * Converts dp to pixels with the system display density, truncating toward zero.
 */
package dorsalia

import android.content.res.Resources

object DimensionUtils {
    fun toPx(dp: Double): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
