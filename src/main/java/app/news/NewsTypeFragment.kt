/*
 * Once its view exists, this list fragment logs a Facebook or Instagram analytics event when the
 * "type" argument matches those codes, passing "typeid". Other types log nothing.
 */
package app.news

import android.os.Bundle
import android.view.View
import com.melvovio.app.utils.Analytics
import fragments.ListFragment

class NewsTypeFragment : ListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            when (it.getInt("type")) {
                NewsRepository.TYPE_FACEBOOK -> Analytics.tracker.trackEvent("facebook", "news", it.getString("typeid"))
                NewsRepository.TYPE_INSTAGRAM -> Analytics.tracker.trackEvent("instagram", "news", it.getString("typeid"))
            }
        }
    }
}
