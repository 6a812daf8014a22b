package callbacks;

/** How a server call (tasks.ApiTask, checkindata.SyncTask) goes; called on the main thread. */
public abstract class TaskCallback {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onError(String message) {
    }

    public void onComplete() {
    }
}
