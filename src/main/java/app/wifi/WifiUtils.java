package app.wifi;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Small conversions for values that WifiManager hands out.
 */
public class WifiUtils {

    /**
     * Strips the double quotes Android puts round an SSID that is valid UTF-8.
     */
    public static String unquoteSsid(String ssid) {
        // The length check keeps a lone quote as it is, although it both starts and ends with a
        // quote.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * DhcpInfo keeps an IPv4 address as an int whose lowest byte is the first octet.
     */
    public static InetAddress intToInetAddress(int address) {
        // Example: 0x0100007F gives the bytes 7F 00 00 01, which is 127.0.0.1.
        byte[] bytes = { (byte) address, (byte) (address >>> 8), (byte) (address >>> 16), (byte) (address >>> 24) };
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // Four bytes is always a valid IPv4 length, so this cannot be reached.
            throw new AssertionError(e);
        }
    }
}
