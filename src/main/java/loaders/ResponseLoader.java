/*
 * Adds nothing to AsyncInputLoader; it passes its context, handler and operations straight to it.
 */
package loaders;

import android.content.Context;

import com.melvovio.app.utils.network.AsyncInputOperations;

import app.askaquestion.AsyncInputHandler;
import app.askaquestion.AsyncInputLoader;

/** Runs a results call off the main thread. */
public class ResponseLoader<T> extends AsyncInputLoader<T> {
    public ResponseLoader(Context context, AsyncInputHandler handler, AsyncInputOperations operations) {
        super(context, handler, operations);
    }
}
