package lib.net.download;

/**
 * Called on the Handler given to downloadFile, and never if cancel() came first.
 */
public interface DownloadListener {
    /**
     * Called with the saved file's path, or with null when the download failed.
     */
    void onFinished(String path);
}
