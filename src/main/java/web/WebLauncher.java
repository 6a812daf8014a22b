/*
 * Builds an Intent for a page activity, which receives its address as the "url" extra. The builder
 * keeps the URL apart from the intent until build(). That lets withSession() rewrite it first by
 * appending the session's request parameters, while withToolbar() only sets a flag extra. So
 * withSession() must be called before build().
 */
package web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppLogger;

import session.UserSession;

/** Builds the intent of a web page of the event. */
public class WebLauncher {
    public static class IntentBuilder {
        private final Intent intent;
        private String url;

        public IntentBuilder(Activity activity, Class<?> page, String url) {
            intent = new Intent(activity, page);
            this.url = url;
        }

        /** The page is opened as the logged-in user. */
        public IntentBuilder withSession() {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // Each session parameter becomes an encoded query pair, appended after any the URL
            // already has.
            for (org.apache.http.NameValuePair param : UserSession.getRequestParams(TCApplication.getInstance(), AppLogger.appId, null)) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            url = builder.build().toString();
            return this;
        }

        public IntentBuilder withToolbar() {
            intent.putExtra("toolbar", true);
            return this;
        }

        public Intent build() {
            return intent.putExtra("url", url);
        }
    }
}
