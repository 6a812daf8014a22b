/*
 * Delivers one string result to an implementer through onResult.
 */
package app.polls;

public interface ResponseCallback {
    void onResult(String result);
}
