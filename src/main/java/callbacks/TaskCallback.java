package callbacks;

/** How a server call (tasks.ApiTask) went; called on the main thread. */
public interface TaskCallback {
    void onStart();

    void onError(String message);

    void onSuccess();
}
