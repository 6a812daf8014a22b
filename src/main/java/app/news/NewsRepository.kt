/*
 * Fetches feed items from the "getNews/complete" endpoint for the current event and device
 * language, with a type parameter, and turns each entry of the "data" array into a News. For the
 * general type it also imports the raw array into the local "news" table inside one transaction,
 * and getNewsById reads single items back from that table. Any network or parse failure is logged,
 * and the method returns whatever was collected before the failure, sorted by NewsComparator.
 * getTabs builds the tab list from translated labels and the event's "social" row.
 */
package app.news

import android.util.Pair
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.AppLogger
import com.melvovio.app.utils.DateFormatter
import com.melvovio.app.utils.DeviceUtils
import com.melvovio.app.utils.EventSession
import com.melvovio.app.utils.ServerDataStore
import database.Database
import localization.Translations
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsRepository {

    /**
     * These integer codes are shared by getNews, getTabs and the "type" argument that
     * NewsTypeFragment reads.
     */
    companion object {
        const val TYPE_NEWS: Int = 1
        const val TYPE_FACEBOOK: Int = 2
        const val TYPE_TWITTER: Int = 3
        const val TYPE_INSTAGRAM: Int = 4
    }

    fun getNews(type: Int): ArrayList<News> {
        val newsList = ArrayList<News>()
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("eventid", EventSession.getInstance().id))

        // Only TYPE_NEWS and TYPE_TWITTER add a "type" parameter; any other code sends the request
        // without one.
        when (type) {
            TYPE_NEWS -> params.add(BasicNameValuePair("type", "news"))
            TYPE_TWITTER -> params.add(BasicNameValuePair("type", "twitter"))
        }

        params.add(BasicNameValuePair("lang", DeviceUtils.getLanguage(EventSession.getInstance().id)))

        val response = ApiClient.fetch("getNews/complete", params)
        // A null response skips parsing, so the method returns an empty list.
        if (response != null) {
            try {
                val array = JSONObject(response).optJSONArray("data")
                if (array != null) {
                    val length = array.length()
                    for (n in 0 until length) {
                        // A non-object entry gives null here, and the next call throws. The outer
                        // catch logs that and ends the loop, keeping the items gathered so far.
                        val obj = array.optJSONObject(n)
                        val id = obj.optString("id")
                        if (id != null) {
                            val news = News(id)
                            news.idStr = obj.optString("id_str")
                            news.date = obj.optString("date")
                            news.title = obj.optString("title")
                            news.content = obj.optString("content")
                            news.imageUrl = obj.optString("imageurl")
                            news.source = obj.optString("source")
                            news.subtype = obj.optString("subtype")
                            // url passes its empty default explicitly; the other fields rely on
                            // optString's own default, which is also an empty string.
                            news.url = obj.optString("url", "")
                            news.authorName = obj.optString("authorName")
                            news.authorImage = obj.optString("authorImage")
                            news.loggingPath = obj.optString("loggingPath")
                            news.fromUser = obj.optString("from_user")

                            // On the general tab, entries with subtype "twitter" are left out of
                            // the returned list. They are still imported below, because the whole
                            // array is passed on.
                            if (type == TYPE_NEWS && "twitter" == news.subtype) {
                                continue
                            }
                            newsList.add(news)
                        }
                    }

                    // The import runs only for TYPE_NEWS with a non-empty array. Each pair maps a
                    // local column to a JSON key, so the "txt" column is filled from "content".
                    if (length > 0 && type == TYPE_NEWS) {
                        Database.beginTransaction()
                        try {
                            val matchings = ArrayList<Pair<String, String?>>()
                            matchings.add(Pair("txt", "content"))
                            matchings.add(Pair("image", "imageurl"))
                            matchings.add(Pair("datum", "date"))
                            ServerDataStore.importData("news", array, matchings)
                            Database.setTransactionSuccessful()
                        } catch (e: Exception) {
                            AppLogger.LogWriter.log("News", "Error while parsing news data : " + e.localizedMessage)
                        } finally {
                            // The finally block always ends the transaction, so an import that
                            // throws before setTransactionSuccessful does not leave it open.
                            Database.endTransaction()
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.LogWriter.log("News", "Error while parsing news " + e.localizedMessage)
            }
        }

        Collections.sort(newsList, NewsComparator())
        return newsList
    }

    /**
     * Items are found only after getNews(TYPE_NEWS) has imported them, and only date, title,
     * content, image, loggingPath and displayDate are filled. displayDate joins the formatted date
     * and time with five spaces. An unparsable "datum" is shown as the current time.
     */
    fun getNewsById(id: String): News {
        val obj = Database.getFirstObject("news", "id =?", arrayOf(id))
        var displayDate = ""

        if (obj.has("datum")) {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            format.timeZone = TimeZone.getTimeZone("GMT")
            val date = try {
                format.parse(obj.getString("datum", false))
            } catch (e: Exception) {
                Date()
            }
            displayDate = DateFormatter.formatDate(null, Date(date.time)) + "     " + DateFormatter.formatTime(null, Date(date.time))
        }

        val n = News(id)
        n.date = obj.getString("datum", false)
        n.title = obj.getString("title", false)
        n.content = obj.getString("txt", false)
        n.imageUrl = obj.getString("image", false)
        n.loggingPath = obj.getString("loggingPath", false)
        n.displayDate = displayDate

        return n
    }

    /**
     * The general tab always comes first and has an empty third value. Twitter is added if either
     * key exists, and its third value is the "twithash" field. The literals 2 and 4 equal
     * TYPE_FACEBOOK and TYPE_INSTAGRAM.
     */
    fun getTabs(): ArrayList<Triple<Int, String, String>> {
        val tabs = ArrayList<Triple<Int, String, String>>()
        tabs.add(Triple(TYPE_NEWS, Translations.get("activityfeed_channel_general"), ""))

        val social = Database.getFirstObject("social", "eventid", EventSession.getInstance().id)
        if (social.has("twitter") || social.has("twithash")) {
            tabs.add(Triple(TYPE_TWITTER, Translations.get("news_label_twitter"), social.getString("twithash", "", false)))
        }
        if (social.has("facebookurl")) {
            tabs.add(Triple(2, Translations.get("news_label_facebook"), social.getString("facebookurl", "", false)))
        }
        if (social.has("instagramurl")) {
            tabs.add(Triple(4, Translations.get("news_label_instagram"), social.getString("instagramurl", "", false)))
        }

        return tabs
    }

    // Newest date first; a missing date on either side yields -1.
    class NewsComparator : Comparator<News> {
        /**
         * Fixed-width date strings compare lexicographically in time order, so comparing news2's
         * date to news1's puts later items first. A missing date on news1 becomes "0", which sorts
         * after any date that starts with a higher digit.
         */
        override fun compare(news1: News?, news2: News?): Int {
            if (news1 != null && news2 != null) {
                val date = news2.date
                if (date != null) {
                    return date.compareTo(news1.date ?: "0")
                }
            }
            return -1
        }
    }
}
