package sync;

import android.content.Context;

import com.melvovio.app.utils.DataRecord;

import java.util.Map;
import java.util.WeakHashMap;

/** Tells the screens that show a user's synced data (notes) that it changed. */
public class DataSync {
    public interface DataChangeListener {
        void onDataChanged();
    }

    private static final Map<DataChangeListener, String> listeners = new WeakHashMap<>();

    /** The listener hears the changes of the user's data until it is gone. */
    public static synchronized void register(Context context, DataRecord user, DataChangeListener listener) {
        listeners.put(listener, user.get("id"));
    }

    public static synchronized void notifyChanged(String userId) {
        for (Map.Entry<DataChangeListener, String> listener : listeners.entrySet()) {
            if (userId != null && userId.equals(listener.getValue())) listener.getKey().onDataChanged();
        }
    }
}
