package app.askaquestion;

import android.content.Context;

import com.melvovio.app.utils.network.AsyncInputOperations;

/** Runs a question call off the main thread. */
public class QuestionLoader<T> extends AsyncInputLoader<T> {
    public QuestionLoader(Context context, AsyncInputHandler handler, AsyncInputOperations operations) {
        super(context, handler, operations);
    }
}
