/*
 * Callback for a task's start, its error message, and its completion.
 */
package callbacks;

public interface DigitalPassCallback {
    void onStart();

    void onError(String error);

    void onComplete();
}
