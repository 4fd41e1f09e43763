package app.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;

/**
 * Helper for client station wifi connections. To construct one, provide a
 * context and a SsidFilter. The SsidFilter will be used when disconnecting from
 * the network, to detect which old networks to restore.
 */
public class WifiConnector {

    private WifiManager wifiManager;
    private SsidFilter ssidFilter;
    /**
     * Holds the result of the reflective initialize call, or null if that failed; used by the
     * second connect fallback.
     */
    private Object channel;
    /**
     * A connection attempt overwrites this only when the current network does not match the
     * filter.
     */
    private int savedNetworkId = -1;
    private int networkId;

    /**
     * Constructor takes ctx and ssid filter.
     */
    public WifiConnector(Context ctx, SsidFilter ssidFilter) {
        this.ssidFilter = ssidFilter;
        // Both reflective setups below are optional; on failure the fields stay unset and connect
        // falls through to later methods.
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // set up ICS async channel
        try {
            Method connect = wifiManager.getClass().getMethod(
                    "asyncConnect",
                    new Class[] {Context.class, Handler.class});
            connect.invoke(
                    wifiManager,
                    new Object[] {ctx, new Handler()});
            Log.d("WifiStationHelper", "Connected ICS async channel");
        } catch (Exception e) {
            // silently ignore
        }
        try {
            // set up JB 4.1 channel
            Class<?> actionListenerClass = null;
            for(Class<?> tmpClass : wifiManager.getClass().getClasses())
                if(tmpClass.getName().equals("android.net.wifi.WifiManager$ChannelListener"))
                    actionListenerClass = tmpClass;
            Method channelInitialize = wifiManager.getClass().getMethod(
                    "initialize",
                    new Class[] {Context.class,Looper.class,actionListenerClass});
            channel = channelInitialize.invoke(
                    wifiManager,
                    new Object[] {ctx,ctx.getMainLooper(),null});
            Log.d("WifiStationHelper", "Created JB 4.1 channel");
        } catch( Exception ohwell ) {
            // silently ignore
        }
    }

    private void enableConfiguredNetworks() {
        try {
            // A null configured-network list throws NullPointerException, caught below so
            // disconnect continues.
            for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                if (conf == null)
                    continue;
                // re-enable every configured network that is not already
                // enabled, without disabling the others
                if (conf.status != WifiConfiguration.Status.ENABLED)
                    wifiManager.enableNetwork(conf.networkId, false);
            }
        } catch( NullPointerException ignore) {
        }
    }

    private void removeFilteredNetworks() {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration conf : configuredNetworks) {
                if (conf == null || conf.SSID == null)
                    continue;
                if (ssidFilter.matches(WifiUtils.unquoteSsid(conf.SSID)))
                    wifiManager.removeNetwork(conf.networkId);
            }
        }
        // Persists the removals.
        wifiManager.saveConfiguration();
    }

    /**
     * Find and connect to a wireless network with the given SSID.
     *
     * @param ssid SSID
     * @param password password (null if open)
     * @param doPingTest if set, will do a ping to the gateway after connection.
     * @return returns the complete string of the SSID that was connected to.
     */
    public String findAndConnect(String ssid, String password, boolean doPingTest, int timeout) {
        String actualSsid = null;
        try {
            List<ScanResult> results = wifiManager.getScanResults();
            // A substring match is accepted, but an exact match stops the scan; otherwise the last
            // containing SSID wins.
            for (ScanResult result: results) {
                if (result.SSID.contains(ssid)) {
                    actualSsid = result.SSID;
                    if (result.SSID.equals(ssid)) {
                        break;
                    }
                }
            }

            if (actualSsid != null && connect(actualSsid, null, password, doPingTest, timeout)) {
                return actualSsid;
            } else { // did not connect successfully or no AP found
                return null;
            }
        } catch (Exception exception) {
        }
        // Any exception, including a null scan list, yields null.
        return null;
    }

    public String getCurrentSsid() {
        try {
            if (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED
                    || wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.ASSOCIATED)
                return WifiUtils.unquoteSsid(wifiManager.getConnectionInfo().getSSID());

            else // we are not connected to a wifi network, bailing out
                return null;
        } catch (NullPointerException exception) {
            return null;
        }
    }

    public void logConnectionInfo() {
        Log.d("WifiStationHelper", "current conn's SSID: " + wifiManager.getConnectionInfo().getSSID());
        Log.d("WifiStationHelper", "current conn's BSSID: " + wifiManager.getConnectionInfo().getBSSID());
        Log.d("WifiStationHelper", "current supplicant state: " + wifiManager.getConnectionInfo().getSupplicantState().toString());
        Log.d("WifiStationHelper", "current WifiInfo " + wifiManager.getConnectionInfo().toString());
    }

    /**
     * Connect to a wireless network with the given SSID.
     *
     * @param ssid SSID
     * @param bssid BSSID (or null for any)
     * @param password password (null if open)
     * @param doPingTest if set, will do a ping to the gateway after connection.
     * @param timeout timeout in seconds
     * @return true for success, false for failure
     */
    public boolean connect(String ssid, String bssid,
            String password, boolean doPingTest, int timeout) {
        // Logs only the password length, never the password.
        Log.d("WifiStationHelper", "Associating to "+ ssid + " " + bssid + " PL: "
                + (password != null ? password.length() : 0));

        // save original connection, if different from ours
        try {
            WifiInfo currentInfo = wifiManager.getConnectionInfo();
            // savedNetworkId keeps its previous value if the current network matches the filter,
            // and becomes -1 on a NullPointerException.
            if (!ssidFilter.matches(WifiUtils.unquoteSsid(currentInfo.getSSID())))
                savedNetworkId = currentInfo.getNetworkId();
        } catch (NullPointerException exception) {
            savedNetworkId = -1;
        }

        WifiConfiguration conf = new WifiConfiguration();
        // The framework expects SSID and PSK wrapped in double quotes.
        conf.SSID = "\"" + ssid + "\"";
        conf.BSSID = bssid;

        if (password != null && password.length() > 0) {
            // WPA Password must be at least 8 characters, so shorter
            // passwords are doubled
            conf.preSharedKey = "\"" +
                    (password.length() < 8 ? password+password : password) +
                    "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        networkId = wifiManager.addNetwork(conf);
        // A negative id means the framework rejected the config; savedNetworkId may already have
        // changed.
        if (networkId < 0) {
            Log.d("WifiStationHelper", "Failure adding network config "
                    + conf.toString() + "\nbailing out...");
            return false;
        } else
            Log.d("WifiStationHelper", "config added: " + conf.toString());

        // cycle confs and drop their priority
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Updates every network, including the new one, to priority 0; the next step lifts only
        // ours.
        if (configuredNetworks != null) {
            for (WifiConfiguration wc : configuredNetworks) {
                Log.d("WifiStationHelper", "after add conf'd net: " + wc.toString());
                if (wc.networkId != -1) {
                    WifiConfiguration disablingConf = new WifiConfiguration();
                    disablingConf.networkId = wc.networkId;
                    disablingConf.priority = 0;
                    wifiManager.updateNetwork(disablingConf);
                }
            }
        }

        // and reference us to the top
        WifiConfiguration updatingConf = new WifiConfiguration();
        updatingConf.networkId = networkId;
        // Puts the new network above all others reset to 0.
        updatingConf.priority = Integer.MAX_VALUE;
        wifiManager.updateNetwork(updatingConf);

        // and now connect
        try {
            // Fallbacks are tried in order: connect(int, listener), connect(channel, int,
            // listener), connectNetwork(int), then the public enableNetwork with disableOthers
            // true.
            Class<?> actionListenerClass = null;
            for(Class<?> tmpClass : wifiManager.getClass().getClasses())
                if(tmpClass.getName().equals("android.net.wifi.WifiManager$ActionListener"))
                    actionListenerClass = tmpClass;
            Method connectMethod = wifiManager.getClass().getMethod(
                    "connect",
                    new Class[] {int.class,actionListenerClass});
            Log.d("WifiStationHelper", "Using JB 4.2 method");
            connectMethod.invoke(
                    wifiManager,
                    new Object[] {networkId,null});
        } catch (Exception e) {
            // JB 4.1 and higher may hook up the device to a channel
            try {
                Class<?> actionListenerClass = null;
                Class<?> channelClass = null;
                for(Class<?> tmpClass : wifiManager.getClass().getClasses()) {
                    if(tmpClass.getName().equals("android.net.wifi.WifiManager$ActionListener"))
                        actionListenerClass = tmpClass;
                    if(tmpClass.getName().equals("android.net.wifi.WifiManager$Channel"))
                        channelClass = tmpClass;
                }
                Method connectMethod = wifiManager.getClass().getMethod(
                        "connect",
                        new Class[] {channelClass,int.class,actionListenerClass});
                Log.d("WifiStationHelper", "Using JB 4.1 method");
                connectMethod.invoke(
                        wifiManager,
                        new Object[] {channel,networkId,null});
            } catch (Exception ohwell) {
                try {
                    Method connectMethod =
                            wifiManager.getClass().getMethod(
                                    "connectNetwork",
                                    new Class[] {int.class} );
                    Log.d("WifiStationHelper", "Using ICS method");
                    connectMethod.invoke(
                            wifiManager,
                            new Object[] {networkId} );
                } catch (Exception ohgood) {
                    Log.d("WifiStationHelper", "Using default method");
                    wifiManager.enableNetwork(networkId, true);
                }
            }
        }

        logConnectionInfo();
        int tries = 0;
        // Loops while neither SSID nor BSSID (if given) matches, or the supplicant is not
        // COMPLETED/ASSOCIATED, or a ping is wanted and DHCP has no gateway yet.
        while (!ssid.equals(WifiUtils.unquoteSsid(wifiManager.getConnectionInfo().getSSID())) &&
                (bssid == null || !bssid.equals(wifiManager.getConnectionInfo().getBSSID())) ||
                (wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED &&
                wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.ASSOCIATED) ||
                doPingTest && wifiManager.getDhcpInfo().gateway == 0) {

            try {
                // One-second sleeps make tries a count of seconds, so timeout is compared in
                // seconds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                disconnect();
                return false;
            }

            tries += 1;

            logConnectionInfo();

            // DORMANT during the wait means the association dropped, so waiting longer is
            // pointless.
            if (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.DORMANT) {
                // we disconnected while connecting
                Log.e("WifiStationHelper", "disconnected from AP while connecting, bailing out");
                disconnect();
                return false;
            }

            // With timeout 0 or less, the loop still gives up after the first sleep.
            if (tries >= timeout) {
                // did not connect after timeout, bail out
                Log.e("WifiStationHelper", "did not connect after " + tries
                        + " seconds, bailing out");
                disconnect();
                return false;
            }
        }

        if (doPingTest) {
            // The gateway is the integer from DhcpInfo, nonzero here because the loop waited for
            // it.
            InetAddress gatewayInetAddr = WifiUtils.intToInetAddress(wifiManager.getDhcpInfo().gateway);
            Log.d("WifiStationHelper", "ping test wanted, gateway is "
                    + gatewayInetAddr.getHostAddress());
            try {
                Process ping = Runtime.getRuntime().exec(
                        "/system/bin/ping -w 3 -c 1 " + gatewayInetAddr.getHostAddress());
                int ret = ping.waitFor();
                ping.destroy();
                Log.d("WifiStationHelper", "ping returned " + ret);
                if (ret != 0) {
                    Log.d("WifiStationHelper", "ping failed");
                    disconnect();
                    return false;
                }
            } catch (Exception e) {
                // Failure to run or wait for ping counts as a failed connection.
                disconnect();
                return false;
            }
        }

        Log.d("WifiStationHelper", "Successful, connecting took " + tries + " seconds");
        logConnectionInfo();
        return true;
    }

    /**
     * Disconnect from the current network, re-enable original network. There
     * should be a connection to delete/clean up unless disconnect() has already
     * been called since the last connect().
     */
    public boolean disconnect() {
        Log.d("WifiStationHelper", "Disassociating from netId " + networkId);
        // Result reflects only removal of our network; later restoration steps do not affect it.
        boolean ret = wifiManager.removeNetwork(networkId);
        removeFilteredNetworks();
        enableConfiguredNetworks();
        // -1 marks that no original network was recorded.
        if (savedNetworkId != -1) {
            wifiManager.enableNetwork(savedNetworkId, false);
            wifiManager.reconnect();
        }
        return ret;
    }

}
