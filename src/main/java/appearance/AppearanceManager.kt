/*
 * Resolves per-app and per-event appearance values, colors and strings, keyed by control name,
 * where an event-specific value wins over the app-wide one. Values come either straight from the
 * appearance and eventappearance tables or from an in-memory ResourceCache shared with
 * AppearanceCallback. The refresh methods choose a network-plus-database load or a local load
 * depending on connectivity. The first combined result goes to AppearanceCallback, which sets the
 * cache and persists it to preferences. The cache-based color getters restore that saved JSON
 * while the cache is still null, so they work before a refresh completes.
 */
package appearance

import android.graphics.Color
import com.google.gson.Gson
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.AppLogger
import com.melvovio.app.utils.StringUtils
import database.Database
import java.util.Hashtable
import preferences.Preferences
import io.reactivex.MaybeObserver
import io.reactivex.functions.BiFunction
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object AppearanceManager {

    /**
     * When no value is found, these three keys get a fixed fallback color: black in getColor,
     * white in the cache-based getters.
     */
    private const val titleFontColorKey = "titleFontColor"
    private const val textButtonsColorKey = "textcolorButtons"
    private const val navigationColorKey = "navigationColor"
    /**
     * Opaque black, used when a cache-based color has no value and no usable default.
     */
    private val defaultColor = Color.parseColor("#000000")
    @JvmStatic
    var cache: ResourceCache? = null

    /**
     * Refresh the local appearance
     */
    fun refreshAppearance(appId: String) {
        // Only a positive numeric app id with a connection takes the network path; a non-numeric
        // appId makes toInt throw before either branch runs.
        if (appId.toInt() > 0 && AppConfig.isOnline()) {
            fetchAndCacheApp(appId)
        } else {
            loadFromDbApp(appId)
        }
    }

    fun readAppearanceMap(appId: String, eventId: String): Hashtable<String, String> {
        val result = Hashtable<String, String>()

        // App rows are keyed by control name alone and event rows by control name plus an event
        // suffix, so for event 42 navigationColor is stored as navigationColor_42 and both levels
        // coexist in one table. Rows whose value reads as null are skipped.
        Database.getListFromDb("appearance", "appid =?", arrayOf(appId)).forEach { appearanceRecord ->
            val fieldValue = appearanceRecord.getString("value", false)
            if (fieldValue != null) {
                val fieldKey = appearanceRecord.getString("controlname", false)
                result[fieldKey] = fieldValue
            }
        }

        if (eventId.isEmpty()) {
            AppLogger.LogWriter.log("Appearance", "Event appearance cache skip as event id is empty")
        } else {
            Database.getListFromDb("eventappearance", "eventid =?", arrayOf(eventId)).forEach { eventAppearanceRecord ->
                val fieldValue = eventAppearanceRecord.getString("value", false)
                if (fieldValue != null) {
                    val fieldKey = eventAppearanceRecord.getString("controlname", false)
                    result["${fieldKey}_$eventId"] = fieldValue
                }
            }
        }

        return result
    }

    fun refreshEventAppearance(appId: String, eventId: String) {
        if (appId.toInt() > 0 && AppConfig.isOnline()) {
            fetchAndCache(appId, eventId)
        } else {
            loadFromDb(appId, eventId)
        }
    }

    /**
     * Gets the value of the requested controlname for the event, or if empty will be replaced from the app
     */
    fun getStringValue(controlname: String, appid: String, eventid: String?): String? {
        // An event row without a value falls back to the app row; if neither has one, null is
        // returned.
        return if (!eventid.isNullOrEmpty()) {
            val dbRecord = Database.getFirstObject("eventappearance", "controlname == '$controlname' AND eventid", eventid)
            val appearanceRecord = if (!dbRecord.hasKey("value")) {
                Database.getFirstObject("appearance", "controlname == '$controlname' AND appid", appid)
            } else {
                dbRecord
            }
            if (appearanceRecord.hasKey("value")) appearanceRecord.getValue("value") else null
        } else {
            Database.getFirstObject("appearance", "controlname == '$controlname' AND appid", appid).getValue("value")
        }
    }

    /**
     * Returns the cached value for the key, or the key itself when no cache is loaded
     */
    fun getString(key: String, eventid: String?): String {
        val resourceCache = cache
        return if (resourceCache == null || resourceCache.map.isEmpty()) {
            AppLogger.LogWriter.log("Appearance", "Error while get 1 : ResourceCache not found")
            key
        } else if (!eventid.isNullOrEmpty()) {
            // For key title and event 7, title_7 is used if non-empty, otherwise title, otherwise
            // an empty string.
            resourceCache.map["${key}_$eventid"]
                .takeUnless { it.isNullOrEmpty() }
                ?: resourceCache.map[key]
                .orEmpty()
        } else {
            resourceCache.map[key].orEmpty()
        }
    }

    @JvmOverloads
    fun getColor(controlname: String, appid: String, eventid: String?, defaultColor: Int = -1): Int {
        val eventColor = if (StringUtils.isEmpty(eventid)) {
            Database.getFirstObject("appearance", "controlname == '$controlname' AND appid", appid)
        } else {
            val objEvent = Database.getFirstObject("eventappearance", "controlname == '$controlname' AND eventid", eventid)
            if (!objEvent.hasKey("value")) {
                Database.getFirstObject("appearance", "controlname == '$controlname' AND appid", appid)
            } else {
                objEvent
            }
        }
        return if (eventColor.hasKey("value")) {
            // Stored colors lack the leading #, so FF0000 becomes #FF0000 before parsing; a
            // malformed value makes parseColor throw IllegalArgumentException.
            val colorField = eventColor.getValue("value")!!
            Color.parseColor("#$colorField")
        } else if (controlname == titleFontColorKey || controlname == navigationColorKey || controlname == textButtonsColorKey) {
            Color.BLACK
        } else if (-1 == defaultColor) {
            Color.parseColor("#000000")
        } else {
            defaultColor
        }
    }

    /**
     * Gets the color from the cache, loading the cache from preferences when needed;
     * falls back to fixed colors or the given default when no value is found
     */
    fun getColorOrDefault(key: String, eventId: String?, defaultColor: Int): Int {
        if (cache == null) {
            val data = Preferences.getString("APPEARANCE_CACHE", "")
            // Reads back the JSON that AppearanceCallback saved. Gson returns null for the empty
            // default, which leaves cache null and sends every key to the fallbacks.
            cache = Gson().fromJson(data, ResourceCache::class.java)
        }
        var resourceValue: String
        if (cache != null) {
            resourceValue = if (!cache!!.map.isEmpty()) {
                getCachedValue(key, eventId)
            } else {
                AppLogger.LogWriter.log("Appearance", "Error while get 4 : ResourceCache not found so returning default color")
                ""
            }
        } else {
            AppLogger.LogWriter.log("Appearance", "Error while get 4 : ResourceCache not found so returning default color")
            resourceValue = ""
        }
        return if (resourceValue.isEmpty()) {
            // Unlike getColor, these three keys fall back to white here and buttonBackgroundColor
            // to black, before the caller's default is considered.
            if (key == titleFontColorKey || key == navigationColorKey || key == textButtonsColorKey) {
                Color.WHITE
            } else if (key == "buttonBackgroundColor") {
                Color.BLACK
            } else if (-1 == defaultColor) {
                // The parameter shadows the field, so this.defaultColor selects the object's black
                // default when -1 is passed.
                this.defaultColor
            } else {
                defaultColor
            }
        } else {
            Color.parseColor("#$resourceValue")
        }
    }

    fun getThemeColor(key: String, eventId: String?): Int {
        if (cache == null) {
            val data = Preferences.getString("APPEARANCE_CACHE", "")
            cache = Gson().fromJson(data, ResourceCache::class.java)
        }
        var resourceValue: String
        if (cache != null) {
            resourceValue = if (!cache!!.map.isEmpty()) {
                getCachedValue(key, eventId)
            } else {
                AppLogger.LogWriter.log("Appearance", "Error while get 3 : ResourceCache not found so returning default color")
                ""
            }
        } else {
            AppLogger.LogWriter.log("Appearance", "Error while get 3 : ResourceCache not found so returning default color")
            resourceValue = ""
        }
        return if (resourceValue.isEmpty()) {
            if (key == titleFontColorKey || key == navigationColorKey || key == textButtonsColorKey) {
                Color.WHITE
            } else if (key == "buttonBackgroundColor") {
                Color.BLACK
            } else {
                // This method has no default parameter, so this is the object's black field.
                defaultColor
            }
        } else {
            Color.parseColor("#$resourceValue")
        }
    }

    // Event-specific value first, then the app-wide value
    private fun getCachedValue(key: String, eventId: String?) =
            if (eventId.isNullOrEmpty())
                /**
                 * An empty event id reads only the app-wide key; a missing key gives an empty
                 * string, which callers treat as no value.
                 */
                cache?.map?.get(key).orEmpty()
            else
                cache?.map?.get("${key}_$eventId").takeUnless { it.isNullOrEmpty() } ?: cache?.map?.get(key).orEmpty()

    private fun fetchAndCacheApp(appid: String) {
        fetchAndCache(appid, "")
    }

    private fun fetchAndCache(appid: String, eventid: String) {
        val source = NetworkAppearanceSource()
        val db = DbAppearanceSource()
        val load = source.fetchAppearance(eventid)
        val save = db.fetchFromDb(appid, eventid)
        // Each cache emitted by the database source is handed to the network source's save,
        // separately from the zip below.
        save.subscribe { appearanceCache -> source.save(appearanceCache) }
        // zip pairs network and database results in order and keeps only the network one.
        // firstElement stops after the first pair, so AppearanceCallback gets at most one success,
        // and the work runs on the io scheduler.
        Observable.zip(load, save, BiFunction { fromNetwork: ResourceCache, _: ResourceCache -> fromNetwork })
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(newLoadCallback())
    }

    private fun loadFromDbApp(appid: String) {
        loadFromDb(appid, "")
    }

    private fun loadFromDb(appid: String, eventid: String) {
        val source = NetworkAppearanceSource()
        val db = LocalAppearanceSource()
        // This path still asks the network source for the event, but pairs the result with the
        // locally read cache instead of a database read.
        val load = source.fetchAppearance(eventid)
        val save = db.fetchFromLocal(appid, eventid)
        save.subscribe { appearanceCache -> source.save(appearanceCache) }
        Observable.zip(load, save, BiFunction { fromNetwork: ResourceCache, _: ResourceCache -> fromNetwork })
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(newLoadCallback())
    }


    /**
     * Each load gets a new callback, which writes its result into the cache and preferences.
     */
    private fun newLoadCallback(): MaybeObserver<ResourceCache> {
        return AppearanceCallback()
    }
}
