/*
 * One gallery item: an image URL, an optional caption and a settable thumbnail URL.
 */
package app.gallery

data class Photo(val url: String, val message: String?) {
    var thumbUrl: String? = null
}
