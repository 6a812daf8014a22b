package appearance

import com.google.gson.Gson
import com.melvovio.app.utils.AppLogger
import disposables.Disposable
import preferences.Preferences
import reactive.ResultObserver

internal class AppearanceCallback : ResultObserver<ResourceCache> {

    override fun onComplete() {
        AppLogger.logWriter.log("Appearance", "Initialization Successful")
    }

    override fun onError(e: Throwable) {
        AppLogger.logWriter.log("Appearance", "Initialization Failed : " + e.localizedMessage)
    }

    override fun onSubscribe(d: Disposable) {

    }

    override fun onSuccess(appearanceCache: ResourceCache) {
        AppLogger.logWriter.log("Appearance", "Got appearance data : $appearanceCache")
        // The in-memory cache is replaced before it is persisted, so lookups see new values even
        // if writing preferences fails.
        AppearanceManager.cache = appearanceCache
        // Stored under "APPEARANCE_CACHE" as JSON, the same key the color lookups read back when
        // the cache is null.
        Preferences.putString("APPEARANCE_CACHE", Gson().toJson(AppearanceManager.cache))
    }
}
