/*
 * Checks SSID unquoting and the byte order that WifiUtils uses when turning DHCP ints into IPv4
 * addresses.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WifiUtilsTest {

    @Test
    public void unquotesOnlyQuotedSsids() {
        assertEquals("Exhibit WLAN", WifiUtils.unquoteSsid("\"Exhibit WLAN\""));
        assertEquals("<unknown ssid>", WifiUtils.unquoteSsid("<unknown ssid>"));
        // A lone quote is shorter than 2 characters, so it comes back unchanged.
        assertEquals("\"", WifiUtils.unquoteSsid("\""));
    }

    @Test
    public void dhcpIntsTurnIntoAddressesLowestByteFirst() {
        // The lowest byte, 0x7F, is 127 and becomes the first octet; the top byte, 0x01, becomes
        // the last, giving 127.0.0.1.
        assertEquals("127.0.0.1", WifiUtils.intToInetAddress(0x0100007F).getHostAddress());
    }
}
