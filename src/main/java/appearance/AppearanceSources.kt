package appearance

import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.AppLogger
import com.melvovio.app.utils.EventAccess
import io.reactivex.Observable
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import java.io.IOException

/** The theme values of the app and of one event ("key" and "key_eventId"). */
class ResourceCache(val map: Map<String, String> = HashMap())

/** The theme as the database holds it. */
internal open class DbAppearanceSource {
    fun fetchFromDb(appId: String, eventId: String): Observable<ResourceCache> =
            Observable.fromCallable { ResourceCache(AppearanceManager.readAppearanceMap(appId, eventId)) }
}

internal class LocalAppearanceSource : DbAppearanceSource() {
    fun fetchFromLocal(appId: String, eventId: String) = fetchFromDb(appId, eventId)
}

/** The theme from the backend (getAppearance), stored in the database as it arrives. */
internal class NetworkAppearanceSource {
    fun fetchAppearance(eventId: String): Observable<ResourceCache> = Observable.fromCallable {
        val params = listOf<NameValuePair>(BasicNameValuePair("appid", AppLogger.appId), BasicNameValuePair("eventid", eventId))
        val answer = ApiClient.request("getAppearance", params, true) ?: throw IOException("getAppearance failed")
        EventAccess.store(JSONObject(answer).optJSONObject("data"))
        ResourceCache(AppearanceManager.readAppearanceMap(AppLogger.appId, eventId))
    }

    /** Makes the cache the one in use, until a fresher one arrives. */
    fun save(cache: ResourceCache) = AppearanceCallback().onSuccess(cache)
}
