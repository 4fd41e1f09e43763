package app.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

/**
 * Scans for Bluetooth LE adverts and hands on the iBeacons whose UUID is the one asked for.
 */
@SuppressLint({"MissingPermission", "NewApi"})
public class BleScanner {

	/**
	 * An iBeacon advert holds its UUID, major, minor and power in bytes 9 to 29.
	 */
	private static final int IBEACON_LENGTH = 30;

	// The expected UUID is compared ignoring case, so upper- or lower-case hex both match.
	private final String uuid;
	private final ScanListener listener;
	// One callback instance is kept so that stopScan can pass the same object that startScan
	// registered.
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Results without a scan record are dropped here. onAdvert also returns on a null
			// array.
			if (result.getScanRecord() != null) {
				onAdvert(result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());
			}
		}
	};

	public interface ScanListener {
		void onDeviceFound(Beacon beacon);

		void onScanIdle();

		void onResetBegin();

		void onScanStarted();
	}

	/**
	 * Throws when the device has no Bluetooth.
	 */
	public BleScanner(Context context, String uuid, ScanListener listener) {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			throw new IllegalStateException("no Bluetooth adapter");
		}
		this.uuid = uuid;
		this.listener = listener;
	}

	/**
	 * Starts an LE scan on the default adapter; with Bluetooth off there is no scanner and no scan.
	 */
	public void startScan() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (scanner != null) {
			scanner.startScan(scanCallback);
			listener.onScanStarted();
		}
	}

	public void stopScan() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
		// Listeners hear onScanIdle even when Bluetooth is off and no scanner was found.
		listener.onScanIdle();
	}

	/**
	 * Only adverts with the iBeacon prefix (0x02 0x15 after the company id), long enough to
	 * parse, and with the wanted UUID reach the listener.
	 */
	void onAdvert(String address, int rssi, byte[] scanRecord) {
		// The length check runs first, so reading bytes 7 and 8 and parsing up to byte 29 stay
		// inside the array.
		if (scanRecord == null || scanRecord.length < IBEACON_LENGTH || scanRecord[7] != 0x02 || scanRecord[8] != 0x15) {
			return;
		}
		Beacon beacon = new Beacon(address, rssi, System.currentTimeMillis(), scanRecord);
		if (beacon.uuid.equalsIgnoreCase(uuid)) {
			listener.onDeviceFound(beacon);
		} else {
			Log.v("BleScanner", "ignoring " + beacon);
		}
	}

	// Returns null when there is no adapter or getAddress throws.
	public static String getLocalAddress() {
		try {
			return BluetoothAdapter.getDefaultAdapter().getAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Returns whether the adapter took the request.
	 */
	public static boolean setBluetoothEnabled(boolean enabled) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		return enabled ? adapter.enable() : adapter.disable();
	}
}
