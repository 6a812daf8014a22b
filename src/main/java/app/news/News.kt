package app.news

/**
 * The id is fixed at construction; the other fields start empty and may be set to null.
 */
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
     * Set only when read back from the local table; fetched items keep it empty.
     */
    var displayDate: String = ""
        set
}
