package app.wifi;

/**
 * Find SSIDs that muse be filtered.
 */
public interface SsidFilter {
    /**
     * True when the SSID, already unquoted, belongs to networks this app creates and should clean
     * up.
     */
    public boolean matches(String ssid);
}
