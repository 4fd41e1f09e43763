package lib.net.download;

/**
 * Called on the Handler after each buffer of at most 8192 bytes.
 */
public interface ProgressCallback {
    /**
     * @param sizeDownloaded bytes read since the last call
     * @param fileSize the file's size, or -1 when the server does not say
     * @param totalDownloadSize bytes of this file read so far
     */
    void onProgress(long sizeDownloaded, long fileSize, long totalDownloadSize);
}
