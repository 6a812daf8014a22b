/*
 * Callback for a download's start, its failure with a message, and its success.
 */
package download;

public interface DownloadCallback {
    void onStart();

    void onError(String error);

    void onSuccess();
}
