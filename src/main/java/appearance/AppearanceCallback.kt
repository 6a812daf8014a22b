/*
 * Receives the single result of an appearance load. On success the result becomes the shared
 * AppearanceManager cache and is saved as JSON under APPEARANCE_CACHE; completion and errors are
 * only logged.
 */
package appearance

import com.google.gson.Gson
import com.melvovio.app.utils.AppLogger
import io.reactivex.disposables.Disposable
import preferences.Preferences
import io.reactivex.MaybeObserver

internal class AppearanceCallback : MaybeObserver<ResourceCache> {

    override fun onComplete() {
        AppLogger.LogWriter.log("Appearance", "Initialization Successful")
    }

    override fun onError(e: Throwable) {
        AppLogger.LogWriter.log("Appearance", "Initialization Failed : " + e.localizedMessage)
    }

    /**
     * The disposable is not kept, so this observer cannot cancel the load.
     */
    override fun onSubscribe(d: Disposable) {

    }

    override fun onSuccess(appearanceCache: ResourceCache) {
        AppLogger.LogWriter.log("Appearance", "Got appearance data : $appearanceCache")
        AppearanceManager.cache = appearanceCache
        Preferences.putString("APPEARANCE_CACHE", Gson().toJson(AppearanceManager.cache))
    }
}
