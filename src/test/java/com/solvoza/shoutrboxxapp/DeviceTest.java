/*
 * Drives a WebActivity under Robolectric and checks that device events and bridge calls end up as
 * javascript: URLs loaded into the main WebView, or as values returned to the caller. Each test
 * builds the activity with create(), which stores the controller and WebView in fields that
 * last(), call() and tearDown() depend on, so create() must come first. A test that destroys the
 * activity must call create() again before using them. last(), call() and click() idle the main
 * looper, since the activity posts its page calls there. setUp stores a base URL preference and
 * claims BLE support before any activity starts.
 */
package com.solvoza.shoutrboxxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvoza.shoutrboxxapp.mps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.util.PreferenceHelper;

/**
 * Device events and bridge calls, each through WebActivity as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * UUID whose adverts the app passes on to the page, kept as 32 hex digits so advert() can copy
     * it two digits per byte.
     */
    private static final String UUID = "133718FE42AA8813AA4FEA4903000000";

    /**
     * Broadcasts sent on this context reach the receivers the activity registers while it is
     * created.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until create() runs; tearDown destroys it only when set.
     */
    private ActivityController<WebActivity> web;
    /**
     * Refreshed by each create(); last() reads the URL this view was last told to load.
     */
    private WebView webView;

    @Before
    public void setUp() {
        // Stored before any activity exists, so every create() in a test starts from this base
        // URL.
        PreferenceHelper.putPreference(app, "base_url", "http://127.0.0.1:9");
        // Claims BLE support so the bluetooth bridge calls take their working paths;
        // bluetoothEnableAnswersEachCase turns it off again to reach the not-available answer.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Builds and creates a fresh WebActivity, without starting or resuming it, and replaces both
     * fields. A second call in one test loses the earlier controller, so tests destroy the first
     * one beforehand.
     */
    private WebActivity create() {
        web = Robolectric.buildActivity(WebActivity.class).create();
        webView = web.get().findViewById(R.id.mainWebView);
        return web.get();
    }

    /**
     * Destroys only the latest controller; earlier ones in the same test are destroyed by the test
     * itself.
     */
    @After
    public void tearDown() {
        if (web != null) {
            web.destroy();
        }
    }

    /**
     * Idles the main looper first, so page calls the activity posted there are loaded before the
     * last URL is read. A test that expects no new call compares this value against one read
     * earlier.
     */
    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs the named bridge method through AppHarness.call, then idles so posted page calls and
     * dialogs appear before the test looks. It returns what AppHarness.call returned.
     */
    private Object call(String name, Object... args) throws Exception {
        Object result = AppHarness.call(web, name, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Presses a button on the most recently shown dialog and idles so its handler's page call gets
     * loaded. It throws if no dialog has been shown yet.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothStateReachesThePage() {
        // The receiver is registered during create, and each state broadcast becomes one page call
        // with a boolean.
        create();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("javascript:nativeOnBluetoothStateChanged(true)", last());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("javascript:nativeOnBluetoothStateChanged(false)", last());
    }

    @Test
    public void locationProviderStateReachesThePage() {
        create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The broadcast makes the activity read the GPS provider, which was enabled just before.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals("javascript:nativeOnLocationStateChanged(true)", last());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("javascript:nativeOnLocationStateChanged(false)", last());
    }

    @Test
    public void powerChangesGiveTheBatteryState() {
        create();
        // No battery broadcast has been sent yet, so the power event reports unknown.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("javascript:nativeOnBatteryStateChanged(\"unknown\")", last());
        // Sent as sticky so the status can be read when the next power event arrives; a charging
        // status then gives charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("javascript:nativeOnBatteryStateChanged(\"charging\")", last());
    }

    /**
     * Sets a connection info with the given supplicant state on the shadow WifiManager, then
     * broadcasts a disconnected network state. It idles once so the receiver has run before the
     * caller starts waiting.
     */
    private void wifiStateDrops(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(state);
        shadowOf(AppHarness.wifi()).setConnectionInfo(info);
        // Arguments are detailed state, type 1 (ConnectivityManager.TYPE_WIFI), subtype 0,
        // available, and state.
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                1, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDroppedWifiReassociatesWithTheExhibitWlan() throws Exception {
        create();
        // A single scan result carrying the exhibit network's SSID, at -50 dBm on 2412 MHz.
        shadowOf(AppHarness.wifi()).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Exhibit WLAN", "00:11:22:33:44:55", "", -50, 2412)));
        wifiStateDrops(SupplicantState.DISCONNECTED);
        // only a scan result that holds "Exhibit WLAN" makes findAndConnect add a network
        AppHarness.idleUntil(() -> !AppHarness.wifi().getConfiguredNetworks().isEmpty());
        // The monitor's association task is reached by reflection through the wifiMonitor and
        // assocTask fields and then cancelled, so it does not outlive the test.
        Field monitor = WebActivity.class.getDeclaredField("wifiMonitor");
        monitor.setAccessible(true);
        Field task = monitor.getType().getDeclaredField("assocTask");
        task.setAccessible(true);
        ((android.os.AsyncTask<?, ?, ?>) task.get(monitor.get(web.get()))).cancel(true);
    }

    @Test
    public void wifiOffOrTheBridgeStartsTheWifiCheckAgain() throws Exception {
        // With wifi off, a dropped connection makes the activity request a permission with code 42
        // to check wifi again.
        WebActivity activity = create();
        AppHarness.wifi().setWifiEnabled(false);
        wifiStateDrops(SupplicantState.DISCONNECTED);
        AppHarness.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        finishWifiCheck(activity);

        // The bridge call starts the same check again; pageLoaded stays false until
        // finishWifiCheck completes it.
        AppHarness.call(web, "nativeWifiReassoc");
        assertFalse(activity.pageLoaded.get());
        finishWifiCheck(activity);
    }

    /**
     * Joins the exhibit network and answers the permission request with 0, which is
     * PERMISSION_GRANTED. It then waits until the activity marks the page as loaded again.
     */
    private void finishWifiCheck(WebActivity activity) throws Exception {
        AppHarness.joinWifi("Exhibit WLAN");
        activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        AppHarness.idleUntil(() -> activity.pageLoaded.get());
    }

    /**
     * Builds a raw advertising record of the given length: a fixed nine-byte head, then up to 16
     * UUID bytes from offset 9. With length 25 the UUID fills offsets 9 to 24 and nothing follows.
     * With 30, offsets 26 and 28 get 1 and 2, shown on the page as 00:01 and 00:02. Offset 29 gets
     * 0xC5, which as a signed byte is -59, the last value in the expected page call.
     */
    private static byte[] advert(String uuid, int length) {
        byte[] record = new byte[length];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The length bound stops the copy early for records shorter than 25 bytes.
        for (int i = 0; i < 16 && 9 + i < length; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        if (length >= 30) {
            record[26] = 1;
            record[28] = 2;
            record[29] = (byte) 0xC5;
        }
        return record;
    }

    @Test
    public void beaconScanReportsOnlyTheExhibitionsIBeacons() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        create();
        call("nativeBluetoothDoScan", true);
        // The only callback registered on the shadow LE scanner is the app's, so results are fed
        // to it directly.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Page URL before any result, used to show that rejected adverts load nothing.
        String before = last();
        // An advert with a different UUID and one cut to 25 bytes are both dropped without a page
        // call.
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advert("00000000000000000000000000000000", 30)), -60, 0));
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advert(UUID, 25)), -60, 0));
        assertEquals(before, last());
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advert(UUID, 30)), -60, 0));
        // The page gets the UUID with colons between bytes, joined by dashes to the two-byte
        // fields. Then come the device address, the RSSI and the -59 from offset 29.
        assertEquals("javascript:nativeOnBluetoothScanResult(\"13:37:18:FE:42:AA:88:13:AA:4F:EA:49:03:00:00:00-00:01-00:02\","
                + "\"00:11:22:33:44:55\",-60,-59)", last());
        // Stopping the scan unregisters the callback.
        call("nativeBluetoothDoScan", false);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothEnableAnswersEachCase() throws Exception {
        create();
        // The adapter starts off, so the call asks through a dialog, and declining reports denied.
        call("nativeBluetoothEnable");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:nativeOnBluetoothEnable('denied')", last());
        call("nativeBluetoothEnable");
        // Accepting turns the adapter on and reports enabled; the third call finds it on and shows
        // no dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:nativeOnBluetoothEnable('enabled')", last());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        call("nativeBluetoothEnable");
        assertEquals("javascript:nativeOnBluetoothEnable('already-on')", last());
        // Without the BLE feature the answer is not-available, even though the adapter is on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        call("nativeBluetoothEnable");
        assertEquals("javascript:nativeOnBluetoothEnable('not-available')", last());
    }

    @Test
    public void locationEnableGoesThroughTheSettingsAndGivesUpdates() throws Exception {
        WebActivity activity = create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off, so the call shows a dialog, and declining reports denied.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("nativeLocationEnable");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:nativeOnLocationEnable('denied')", last());

        call("nativeLocationEnable");
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the location source settings and waits for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is switched on while the settings screen is open, and last() idles the looper before
        // the result is delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        last();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings result the page hears enabled, and the activity asks for location
        // permission with code 11.
        assertEquals("javascript:nativeOnLocationEnable('enabled')", last());
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting and reporting the permission lets the next call register for updates. A
        // simulated fix then reaches the page as latitude, longitude and accuracy.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(11, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        call("nativeLocationEnable");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAccuracy(5);
        shadowOf(lm).simulateLocation(location);
        assertEquals("javascript:nativeOnLocationUpdated(52.5, 13.4, 5.0)", last());
        // Destroying the activity must remove its location listener.
        web.destroy();
        assertTrue("updates end with the activity", shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // A fresh activity with no GPS provider at all answers not-available.
        create();
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
        call("nativeLocationEnable");
        assertEquals("javascript:nativeOnLocationEnable('not-available')", last());
    }

    @Test
    public void pedometerCountsStepsFromTheFirstValue() throws Exception {
        create();
        // No step counter sensor exists yet, so measuring is refused. The activity is rebuilt
        // after the sensor and the feature are added.
        assertEquals(false, call("nativePedometerDoMeasure", true));
        web.destroy();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        create();
        assertEquals(true, call("nativePedometerDoMeasure", true));
        // Steps count from the first value: 100 sets the base, and 105 gives 105 - 100 = 5.0. The
        // other three fields come as -1.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {100}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {105}).build());
        assertEquals("javascript:nativeOnPedometerUpdate(5.0,-1,-1,-1)", last());
        call("nativePedometerDoMeasure", false);
        // Stopping unregisters the sensor listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void regainedAudioFocusRestartsTheStream() {
        create();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the activity passed with its audio focus request during create.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
        // A gain with no earlier loss does not restart the stream; only a gain after a transient
        // loss does.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotEquals("javascript:nativeOnContentShouldRestartPlayingStream()", last());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("javascript:nativeOnContentShouldRestartPlayingStream()", last());
    }

    @Test
    public void bridgeGivesTheDevicesValues() throws Exception {
        // Device values are set before create. The battery broadcast is sticky so level, scale and
        // status can be read from it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        adapter.setName("Visitor phone");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(AppHarness.wifi()).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        create();

        assertEquals("1.0(1)", call("nativeAppGetVersion"));
        // Level 42 on scale 100 gives 42, and the full status gives full.
        assertEquals(42, call("nativeBatteryGetLevel"));
        assertEquals("full", call("nativeBatteryGetState"));
        assertEquals(true, call("nativeBluetoothHasLE"));
        assertEquals("Android", call("nativeInfoGetOS"));
        assertEquals(android.os.Build.MODEL + " " + android.os.Build.DEVICE, call("nativeInfoGetModel"));
        // The UID is the secure ANDROID_ID with an Android: prefix.
        assertEquals("Android:" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), call("nativeInfoGetDeviceUID"));
        assertEquals("02:00:00:00:00:01", call("nativeInfoGetWifiMAC"));
        assertEquals("AA:BB:CC:DD:EE:FF", call("nativeInfoGetBluetoothMAC"));
        assertEquals("Visitor phone", call("nativeInfoGetDeviceName"));
        // Setting the name returns true, and later reads see the new name.
        assertEquals(true, call("nativeInfoSetDeviceName", "Kiosk 7"));
        assertEquals("Kiosk 7", call("nativeInfoGetDeviceName"));
    }

    @Test
    public void bridgeControlsTheScreen() throws Exception {
        WebActivity activity = create();
        // Keep-screen-on lands on the WebView and brightness on the window attributes. Going back
        // is handed to the WebView once it reports that it can go back.
        call("nativeAppPreventSleep", true);
        assertTrue(webView.getKeepScreenOn());
        call("nativeSetBrightness", 0.25);
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        shadowOf(webView).setCanGoBack(true);
        call("nativeAppGoBack");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backKeyHidesTheVideoGoesBackThenCloses() {
        WebActivity activity = create();
        // Marked loaded by hand so the back key takes its in-page path instead of closing at once.
        activity.pageLoaded.set(true);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] hidden = {false};
        // Showing a custom view swaps target_view in for main_content; the callback records that
        // back asked to hide it.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        View target = activity.findViewById(R.id.target_view);
        assertEquals(View.VISIBLE, target.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());
        // The first back press hides the custom view through its callback and keeps the activity
        // open.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, target.getVisibility());
        assertFalse(activity.isFinishing());

        chrome.onShowCustomView(new View(activity), () -> { });
        // The close button also hides the view and brings main_content back.
        activity.findViewById(R.id.target_view_button_close).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());

        // With no custom view and no history, back closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesBeforeAnyPageAndOnLongPress() {
        WebActivity activity = create();
        // Before any page has loaded, back closes at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        web.destroy();
        activity = create();
        activity.pageLoaded.set(true);
        // A long press on back closes the activity even with a page loaded.
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorsShowTheErrorReloadOrTellThePage() {
        WebActivity activity = create();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // URL of the navigation bar served by the activity's own web server.
        String nav = activity.webServer.getUrl() + "/apps/webapp-navigation-bar/index.html?app";
        // Error -2 on the navigation bar reloads that same URL. A failure on any other URL is
        // passed to the page with its code.
        client.onReceivedError(webView, -2, "no route", nav);
        assertEquals(nav, last());
        client.onReceivedError(webView, -6, "refused", "http://127.0.0.1:9/page");
        assertEquals("javascript:nativeOnContentLoadError(-6,\"http://127.0.0.1:9/page\")", last());
        // Once that page finishes, the WebView is given error HTML built from the network_error
        // string and the #333333 colour.
        client.onPageFinished(webView, "http://127.0.0.1:9/page");
        String data = shadowOf(webView).getLastLoadData().data;
        assertTrue(data, data.contains(activity.getString(R.string.network_error)) && data.contains("color: #333333"));
    }

    @Test
    public void aTelekomHotspotOffersItsLoginApp() {
        // An installed package with a launcher activity, plus a scan result with the matching
        // SSID, makes create show the hotspot dialog. Accepting starts that package's launcher.
        String login = "de.telekom.hotspotlogin.de";
        PackageInfo info = new PackageInfo();
        info.packageName = login;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = login;
        launcher.activityInfo.name = login + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(login), launcher);
        shadowOf(AppHarness.wifi()).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Telekom", "00:11:22:33:44:66", "", -50, 2412)));
        WebActivity activity = create();
        assertEquals(activity.getString(R.string.hotspot_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(login, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
