/*
 * Turns byte slices from a scan record into unsigned big-endian ints and uppercase hex text.
 */
package app.beacon;

class ByteUtils {
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	static int bytesToInt(byte[] data) {
		byte[] ret = new byte[4];
		int inc = 3;
		// Right-aligns the bytes into a four-byte buffer, so {0x01, 0x02} gives 258; more than
		// four bytes throw.
		for (int i = 0; i < data.length; i++) {
			ret[inc] = data[data.length - 1 - i];
			inc--;
		}
		return ((ret[3]) & 0xff) | ((ret[2]) & 0xff) << 8 
				| ((ret[1]) & 0xff) << 16 | ((ret[0]) & 0xff) << 24;
	}

	static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_CHARS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
		}
		return new String(hexChars);
	}
}
