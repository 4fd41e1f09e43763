/*
 * Reads one advertisement from a raw scan record at fixed offsets (a 16-byte identifier at 9 to
 * 24, then major, minor and a signed power byte at 29) through ByteUtils, and keeps the address,
 * rssi and update time with it. Instances sort by rssi, but equality and hashing use the address
 * alone.
 */
package app.beacon;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class Beacon implements Comparable {

	// Comparator by signal strength, created but never stored
	static {
		new Comparator<Beacon>() {
			@Override
			public int compare(final Beacon p_lhs, final Beacon p_rhs) {
				return p_rhs.getRssi() - p_lhs.getRssi();
			}
		};
	}


	public final byte[] uuidBytes;
    public final String uuid;
    public final int major;
    public final int minor;
    public final int txPower;
	public final String address;

	protected float rssi;
	private long lastUpdate;

	@SuppressLint("NewApi")
	public Beacon(String address, int rssi, long lastUpdate, byte[] scanRecord) {
		

        // A record shorter than 29 bytes throws here or in the slices below; bytes past its end,
        // up to index 29, read as zero because copyOfRange pads.
        uuidBytes = Arrays.copyOfRange(scanRecord, 9, 25);
        uuid = ByteUtils.bytesToHex(uuidBytes);

        major = ByteUtils.bytesToInt(Arrays.copyOfRange(scanRecord, 25, 27));
        minor = ByteUtils.bytesToInt(Arrays.copyOfRange(scanRecord, 27, 29));

        // One signed byte, so a stored 0xC5 is a power of -59.
        txPower = Arrays.copyOfRange(scanRecord, 29, 30)[0];

		this.rssi = rssi;
		this.lastUpdate = lastUpdate;
		this.address = address;

	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public int getRssi() {
		return Math.round(rssi);
	}

	public String getIdentifier(){
		

		// Each regex puts a colon after every pair of characters except the last pair, so major 1
		// formats as 0001 and then 00:01.
		return  this.uuid.toUpperCase(Locale.getDefault()).replaceAll("..(?!$)", "$0:")
				+ "-" + String.format("%04X", this.major).replaceAll("..(?!$)", "$0:")
				+ "-" + String.format("%04X", this.minor).replaceAll("..(?!$)", "$0:");


	}

	@Override
	public int compareTo(Object other) {
		if (!(other instanceof Beacon)) {
			throw new ClassCastException();
		}
		// Orders by ascending rssi; the rounded difference makes values less than half apart
		// compare as 0, so 3.4 against 3.0 gives 0.
		return Math.round(rssi - ((Beacon) other).rssi);
	}

	@Override
	public boolean equals(Object p_o) {
		if (p_o == null) {
			return false;
		}
		if (!(p_o instanceof Beacon)) {
			return false;
		}
		// Equality rests only on address, as hashCode does.
		if (address.equals(((Beacon) p_o).address)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return   "Device Adress:" + address + " UUID: " + ByteUtils.bytesToHex(uuidBytes) + " Major: " + major + " Minor: " + minor + " MPower " + txPower + "  Rssi: " + rssi + " lastupdate: " + getLastUpdate();
	}
}
