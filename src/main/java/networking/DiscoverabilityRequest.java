package networking;

import android.app.Activity;

import com.melvovio.app.TCApplication;

/** Asks the backend to list the user as discoverable, or not; the answer is whether it did. */
public class DiscoverabilityRequest {
    public static Object enable() {
        return Discoverability.keep(TCApplication.getInstance(), true);
    }

    public static Object disable(Activity activity) {
        return Discoverability.keep(activity, false);
    }
}
