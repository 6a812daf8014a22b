package loaders;

import android.content.Context;

import com.melvovio.app.utils.network.AsyncInputOperations;

import app.askaquestion.AsyncInputHandler;
import app.askaquestion.AsyncInputLoader;

/** Runs a voting call (its handler picks it by the operation's id) off the main thread. */
public class VotingLoader<T> extends AsyncInputLoader<T> {
    public VotingLoader(Context context, AsyncInputHandler handler, AsyncInputOperations operations) {
        super(context, handler, operations);
    }
}
