/*
 * Runs an AsyncInputOperations through an AsyncInputHandler on the loader's background thread and
 * returns the result as the loader's type.
 */
package app.askaquestion;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.utils.network.AsyncInputOperations;

/**
 * Loads the result of the given input operations through the handler.
 */
public class AsyncInputLoader <T> extends AsyncTaskLoader<T> {
    private AsyncInputHandler source;
    private AsyncInputOperations inputOperations;
    public AsyncInputLoader(Context context, AsyncInputHandler source, AsyncInputOperations inputOperations) {
        super(context);
        this.source = source;
        this.inputOperations = inputOperations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground(){
        // The cast is unchecked, so a result of another type fails only where the caller uses it
        // as T.
        return  (T)source.handleOperations(inputOperations);
    }

}
