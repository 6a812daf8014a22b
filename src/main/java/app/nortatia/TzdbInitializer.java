package app.nortatia;

import android.app.Application;
import android.content.Context;

import org.threeten.bp.zone.ZoneRulesInitializer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class to initialise the TZ database.
 */
public final class TzdbInitializer {

    /**
     * Set once by the first initialisation call and never reset, so later calls do nothing.
     */
    private static final AtomicBoolean  initialized = new AtomicBoolean();

    /**
     * Uses the default asset path; same first-call-wins rule.
     */
    public static void init(Application application) {
        initWithDefaultTzdb(application);
    }

    /**
     * Registers a loader for the default TZ database (TZDB.dat) in assets.
     * Only the first initialisation call takes effect.
     *
     * @param context  the context
     */
    public static void initWithDefaultTzdb(Context context) {
        initWithResource(context, "org/threeten/bp/TZDB.dat");
    }

    /**
     * Registers a loader for the given TZ database file in assets.
     * Only the first initialisation call takes effect.
     *
     * @param context  the context
     * @param resourcePath  the asset path
     */
    public static void initWithResource(Context context, String resourcePath) {
        // getAndSet checks and sets the flag in one step, so concurrent callers register one
        // loader only. A later call with a different resourcePath is ignored without notice.
        if (!initialized.getAndSet(true)) {
            ZoneRulesInitializer.setInitializer(new AssetTzdbLoader(context, resourcePath));
        }
    }

}
