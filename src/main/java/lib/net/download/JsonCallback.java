package lib.net.download;

import org.json.JSONObject;

/**
 * A body that is not a JSON object also gives null.
 */
public interface JsonCallback {
    /**
     * Called with the parsed response body, or with null on any failure.
     */
    void onResult(JSONObject result);
}
