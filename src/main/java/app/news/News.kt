/*
 * Holds one feed item as nullable strings, filled by NewsRepository from server JSON or the local
 * "news" table. description and image are read-only views of content and imageUrl.
 */
package app.news

class News(val id: String) {
    var idStr: String? = ""
    var date: String? = ""
    var title: String? = ""
    var content: String? = ""
    var imageUrl: String? = ""
    var source: String? = ""
    var subtype: String? = ""
    var url: String? = ""
    var authorName: String? = ""
    var authorImage: String? = ""
    var loggingPath: String? = ""
    var fromUser: String? = ""

    /**
     * getNewsById writes a formatted date and time here, while setShortTimeAgo stores a short age.
     */
    var displayDate: String = ""
        set

    /** The age of the item as the list shows it ("2 h ago"), for the detail. */
    var time: String? = ""
        private set

    val description: String?
        get() = content

    val image: String?
        get() = imageUrl

    fun setTimeAgo(timeAgo: String) {
        time = timeAgo
    }

    fun setShortTimeAgo(shortTimeAgo: String) {
        displayDate = shortTimeAgo
    }
}
