package upload;

/** How an upload (ApiClient.uploadImage) went; called on the main thread. */
public interface UploadListener {
    void onStart();

    void onSuccess(String url);

    void onError(String message);
}
