/*
 * Loads time-zone rules for the ThreeTen backport from an app asset and registers them as a zone
 * rules provider when the library initializes its rules.
 */
package app.nortatia;

import android.content.Context;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesInitializer;
import org.threeten.bp.zone.ZoneRulesProvider;

import java.io.IOException;
import java.io.InputStream;

final class AssetTzdbLoader extends ZoneRulesInitializer {

    private final Context context;
    private final String resourcePath;

    AssetTzdbLoader(Context context, String resourcePath) {
        this.context = context;
        this.resourcePath = resourcePath;
    }

    @Override
    protected void initializeProviders() {
        InputStream is = null;
        TzdbZoneRulesProvider tzdbProvider;
        try {
            is = context.getAssets().open(resourcePath);
            tzdbProvider = new TzdbZoneRulesProvider(is);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked IllegalStateException, so no
            // provider is registered.
            throw new IllegalStateException(resourcePath + " missing from assets", e);
        } finally {
            // The stream is closed whether parsing succeeded or not, and an error while closing is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        ZoneRulesProvider.registerProvider(tzdbProvider);
    }
}
