/*
 * Declares one callback that takes AsyncInputOperations and returns an untyped result.
 */
package app.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;

public interface AsyncInputHandler {
    Object handleOperations(AsyncInputOperations operations);
}
