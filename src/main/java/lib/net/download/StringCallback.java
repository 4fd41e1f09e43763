package lib.net.download;

/**
 * The body is decoded with the platform's default charset.
 */
public interface StringCallback {
    /**
     * Called with the response body, or with null on any failure.
     */
    void onResult(String result);
}
