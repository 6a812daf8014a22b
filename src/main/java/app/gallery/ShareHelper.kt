/*
 * Shares a photo's URL and message by e-mail through ShareUtils and records the share with
 * Analytics. showShareOptions is the entry point. It goes through share to shareImage, passing the
 * caller's disposable on to ShareUtils.send.
 */
package app.gallery

import android.content.Context
import android.content.Intent
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.ShareOption
import com.melvovio.app.utils.ShareUtils
import localization.Translations
import io.reactivex.disposables.CompositeDisposable

class ShareHelper {

    private fun share(context: Context, url: String?, message: String?, disposable: CompositeDisposable) {
        shareImage(context, url, message, disposable)
    }

    /**
     * The tracking call runs right after send returns and may pass a null URL.
     */
    private fun shareImage(context: Context, url: String?, message: String?, disposable: CompositeDisposable) {
        ShareUtils.send(0, context, message, url, disposable)
        Analytics.track("mail", "image", url)
    }

    fun showShareOptions(context: Context, url: String, message: String?, disposable: CompositeDisposable) {
        // The option list and the app intents are prepared, but only the e-mail share is performed
        val options = ArrayList<ShareOption>()
        // The single e-mail entry takes its label from Translations.
        options.add(ShareOption(1, Translations.get("general_label_email")))

        var intent = Intent(Intent.ACTION_SEND)
        intent.`package` = "com.twitter.android"
        intent.type = "image/*"

        intent = Intent(Intent.ACTION_SEND)
        intent.`package` = "com.facebook.katana"
        intent.type = "image/*"

        share(context, url, message, disposable)
    }

}
