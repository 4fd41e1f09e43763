/*
 * Hosts a full-screen web view that runs locally served web apps and connects them to device
 * hardware. On each start it starts a local web server and waits for the location permission
 * answer. It then waits for the device to join a particular wireless network, or for the user to
 * skip, which switches syncing to a remote base URL. After that it syncs web apps into storage and
 * loads the navigation app from the local server. Sensor, location, audio focus, broadcast and BLE
 * scan events reach the page as javascript: calls to global functions, and the page calls back
 * through a bridge registered as "nativeInterface". Shared flags such as pageLoaded,
 * permissionAnswered and skipWifiWait coordinate the background tasks with the UI thread.
 */
package com.solvoza.shoutrboxxapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.solvoza.shoutrboxxapp.broadcastreceivers.BluetoothStateChangedReceiver;
import com.solvoza.shoutrboxxapp.broadcastreceivers.HeadsetStateChangedReceiver;
import com.solvoza.shoutrboxxapp.broadcastreceivers.LocationProviderChangedReceiver;
import com.solvoza.shoutrboxxapp.broadcastreceivers.PowerConnectionStateChangedReceiver;
import com.solvoza.shoutrboxxapp.broadcastreceivers.WifiNetworkStateChangedReceiver;
import com.solvoza.shoutrboxxapp.mps.R;
import com.solvoza.shoutrboxxapp.sync.AppSyncer;
import com.solvoza.shoutrboxxapp.sync.LocalWebServer;

import app.util.FileUtils;
import app.util.PreferenceHelper;
import app.util.ShareUtils;
import app.bus.BusProvider;
import app.bus.ScopedBusProvider;
import app.wifi.SsidFilter;
import app.wifi.WifiConnector;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import app.beacon.Beacon;
import app.beacon.BleScanner;
import lib.net.download.DownloadListener;
import lib.net.download.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the scanner listener so that onDeviceFound can forward each beacon sighting to the
 * page.
 */
public class WebActivity extends Activity implements BleScanner.ScanListener {

	private WebView webView;
	private LinearLayout mainContent;
	private FrameLayout fullscreenContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FullscreenChromeClient chromeClient;
	private BleScanner bluetoothDetector;
	private WifiManager.WifiLock wifiLock;
	private HardwareInitialiser wifiMonitor;
	private Bus eventBus;
	/**
	 * Baseline reading of the cumulative step counter; 0 means no baseline yet, so the listener
	 * takes the next reading as the baseline.
	 */
	private float initialStepCount;
	private Sensor stepSensor;

	LocalWebServer webServer;
	/**
	 * Base URL handed to the syncer. onCreate overwrites it from the "base_url" preference, and a
	 * skipped wifi wait replaces it with the remote address. enableNativeLocationUpdates acts only
	 * while it does not start with "https".
	 */
	private String baseUrl = "http://10.0.0.1";


	/**
	 * Reports the steps counted since measuring started. Example: nativePedometerDoMeasure(true)
	 * resets the baseline to 0, so a first event of 1500 becomes the baseline and reports 0, and a
	 * later 1512 reports 12. An event with no values yields -1, and the three trailing -1
	 * arguments are always passed as they are.
	 */
	private SensorEventListener pedometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float sensorValue;
			if (event.values.length > 0) {
				sensorValue = event.values[0];
			} else {
				sensorValue = -1;
			}
			if (initialStepCount == 0) {
				initialStepCount = sensorValue;
			}
			float steps = sensorValue - initialStepCount;
			Log.d("WebActivity","did get pedometer update: steps: " + steps);
			webView.loadUrl("javascript:nativeOnPedometerUpdate(" + steps + ",-1,-1,-1)");
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * A transient loss sets a flag so that the next gain tells the page to restart its stream.
	 * Permanent loss and duck only log. The flag is cleared on every gain, so a restart happens
	 * only when a transient loss came since the previous gain.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.d("WebActivity","lost audio focus, transient");
				resumeAfterFocusLoss = true;
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.d("WebActivity","gained audio focus");
				if (resumeAfterFocusLoss) {
					Log.d("WebActivity","there was another app getting transient audio focus, restarting player");
					webView.loadUrl("javascript:nativeOnContentShouldRestartPlayingStream()");
				}
				resumeAfterFocusLoss = false;
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.d("WebActivity","lost audio focus, permanent");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				Log.d("WebActivity","lost audio focus, can duck");
			}
		}
	};
	/**
	 * Set by a transient focus loss and consumed by the next focus gain.
	 */
	private boolean resumeAfterFocusLoss = false;
	/**
	 * onDestroy unmutes the music stream once per count, counting down to zero.
	 */
	private int headsetUnmuteCount = 0;

	/**
	 * False while a wifi check is running and set true when WifiWaitTask finishes. While it is
	 * false, onBackPressed closes the activity instead of navigating.
	 */
	AtomicBoolean pageLoaded = new AtomicBoolean(false);
	/**
	 * Set by any permission result; WifiWaitTask polls it once a second to stop waiting for the
	 * location prompt. It is never reset, so later checks do not wait again.
	 */
	AtomicBoolean permissionAnswered = new AtomicBoolean(false);
	/**
	 * True while the inline network error page is shown. A later error-free load of a page whose
	 * URL does not start with data: clears it, and onBackPressed closes the activity while it is
	 * set.
	 */
	private boolean pageError;

	/**
	 * Forwards each GPS fix to the page as latitude, longitude and accuracy.
	 * enableNativeLocationUpdates registers it and onDestroy removes it.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			webView.loadUrl("javascript:nativeOnLocationUpdated(" + location.getLatitude() + ", "
					+ location.getLongitude() + ", " + location.getAccuracy() + ")");
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Each receiver is registered for its broadcast actions in onCreate and unregistered in
	 * onDestroy.
	 */
	private HeadsetStateChangedReceiver headsetReceiver = new HeadsetStateChangedReceiver();
	private BluetoothStateChangedReceiver bluetoothReceiver = new BluetoothStateChangedReceiver();
	private LocationProviderChangedReceiver locationProviderReceiver = new LocationProviderChangedReceiver();
	private PowerConnectionStateChangedReceiver powerReceiver = new PowerConnectionStateChangedReceiver();
	private WifiNetworkStateChangedReceiver wifiReceiver = new WifiNetworkStateChangedReceiver();

	/**
	 * Runs the startup sequence: WifiWaitTask makes the local server and the network ready, then
	 * startAppSync syncs apps and loads the navigation page. It also reacts to network state
	 * events and re-associates when the connection drops. skipWifiWait stops the wait for the
	 * network and leads to the remote URL being used; firstRun limits syncing to the first
	 * successful check after start or after a fallback.
	 */
	private class HardwareInitialiser {
		private Context context;
		private WifiWaitTask wifiWaitTask;
		private String networkSsid;
		private WifiConnector wifiConnector;
		private AtomicBoolean skipWifiWait = new AtomicBoolean(false);
		private AtomicBoolean firstRun = new AtomicBoolean(true);
		private WifiAssocTask assocTask;

		@SuppressLint("InlinedApi")
		HardwareInitialiser(Context context) {
			this.context = context;
			// Matching is by substring in both the filter below and the wait loop, so any SSID
			// that contains this text counts.
			networkSsid =  "Exhibit WLAN";
			// Registers on the scoped bus so that OnWiFiNetWorkStateChanged receives network
			// events.
			ScopedBusProvider.getInstance().register(this);
			wifiConnector = new WifiConnector(this.context, new SsidFilter() {
				@Override
				public boolean matches(String ssid) {
					return ssid != null && ssid.contains(networkSsid);
				}
			});
		}

		/**
		 * Retries findAndConnect every 333 ms until it returns non-null or the task is cancelled.
		 * i counts attempts, so a connect on the third try logs 3. Interrupted sleeps are ignored
		 * and the loop carries on.
		 */
		private class WifiAssocTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				int i = 1;
				while(wifiConnector.findAndConnect(networkSsid, null, true, 10) == null) {
					Log.d("HardwareInitialiser","WifiAssocOnly FAILED, trying again");
					i++;
					if (isCancelled()) {
						return null;
					}
					try {
						Thread.sleep(333);
					} catch (InterruptedException e) {
					}
				}
				Log.d("HardwareInitialiser","WifiAssocOnly success, tried " + i + " times");
				return null;
			}
		}
		/**
		 * Does nothing once the user has skipped waiting. Otherwise it reacts only when the state
		 * is DISCONNECTED or UNKNOWN, the constants ordered at or after DISCONNECTED, and the
		 * network is reported available.
		 */
		@Subscribe
		public void OnWiFiNetWorkStateChanged(NetworkHolder event){
			if (skipWifiWait.get()) {
			    return;
            }

			NetworkInfo networkInfo = event.networkInfo;
			if (networkInfo.getState().compareTo(NetworkInfo.State.DISCONNECTED) >= 0
					&& networkInfo.isAvailable()) {
                Log.v("HardwareInitialiser", "WiFi status changed:");
                Log.d("HardwareInitialiser","   NetworkInfo: " + networkInfo.toString());
                final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                Log.d("HardwareInitialiser","   WifiMgr ConnInfo: " + wifiManager.getConnectionInfo().toString());
                Log.d("HardwareInitialiser","   WifiMgr state: " + wifiManager.getWifiState());

                final SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();

                // With wifi enabled and the supplicant not COMPLETED, only DISCONNECTED or
                // SCANNING starts a re-association; other intermediate supplicant states do
                // nothing. The else branch runs when wifi is disabled or disabling, and also when
                // the supplicant reports COMPLETED, and restarts the full check in both cases.
                if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED
                        && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING
                        && !supplicantState.equals(SupplicantState.COMPLETED)) {
                    if (supplicantState.equals(SupplicantState.DISCONNECTED)
                            || supplicantState.equals(SupplicantState.SCANNING)) {
                        Log.v("HardwareInitialiser","   Supplicant indicates conn loss, assoc'ing again");
                        // At most one association task runs at a time; a task that has finished or
                        // been cancelled is replaced.
                        if (assocTask != null && assocTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.d("HardwareInitialiser","      assoc thread already running");
                        } else {
                            assocTask = new WifiAssocTask();
                            assocTask.execute();
                            Log.d("HardwareInitialiser","      started assoc thread");
                        }
                    }
                } else {
                    Log.v("HardwareInitialiser","   WiFi switched off, initing again");
                    startWifiCheck();
                }
            }
		}

		/**
		 * Cancels with interrupt; the wait loop also checks isCancelled on each pass.
		 */
		void cancelWifiTask() {
			if (wifiWaitTask != null) {
				wifiWaitTask.cancel(true);
			}
		}

		/**
		 * Marks the page as not loaded and replaces any running wait task, so two checks never
		 * poll at the same time.
		 */
		void startWifiCheck() {
			pageLoaded.set(false);
			cancelWifiTask();
			wifiWaitTask = new WifiWaitTask();
			wifiWaitTask.execute();
		}

		/**
		 * Modal dialog that can only be left through its button, which calls
		 * PreferenceHelper.restartApp with 250 and 0.
		 */
		void showDownloadError() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.download_error);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PreferenceHelper.restartApp(WebActivity.this,250,0);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		/**
		 * Starts the sync against baseUrl into the server root and gets back the URL of a progress
		 * page. If both result lists are present, no failures loads the navigation app from the
		 * local server and any failure shows the error dialog. With null lists, an already
		 * installed navigation app is loaded anyway. If none is installed, the first failure
		 * retries the whole check with skipWifiWait set, and a later failure shows the error
		 * dialog.
		 */
		void startAppSync(final boolean keepCurrentPage) {

            final String progressUrl = AppSyncer.getInstance().startSync(WebActivity.this, baseUrl, webServer.getRootDir(), null, null, new AppSyncer.CompletionListener() {
				@Override
				public void onResult(ArrayList<String> updated, ArrayList<String> fail) {
					Log.d("HardwareInitialiser", "appsyncer done");
					if (updated != null && fail != null) {
						for (String s : updated) {
							Log.i("HardwareInitialiser", "updated webapp " + s);
						}
						for (String s : fail) {
							Log.e("HardwareInitialiser", "FAILED updating webapp " + s);
						}
						if (fail.size() == 0) {
							webView.loadUrl("about:blank");
							// about:blank is loaded first, and the navigation app is then loaded
							// unless the web view reports its URL as already inside the navigation
							// app.
							if (webView.getUrl() == null || !webView.getUrl().contains("/apps/webapp-navigation-bar/")) {
								webView.loadUrl(webServer.getUrl() + "/apps/webapp-navigation-bar/index.html?app");
							}
						} else {
							showDownloadError();
						}
					} else {
						// The navigation app counts as installed when its name appears in the
						// string findInstalledApps returns; a null result counts as not installed.
						if (AppSyncer.getInstance().findInstalledApps(webServer.getRootDir()) != null && AppSyncer.getInstance().findInstalledApps(webServer.getRootDir()).contains("webapp-navigation-bar")) {
							Log.d("HardwareInitialiser", "already had contents, loading and ignoring any download errors");
							webView.loadUrl("about:blank");
							if (webView.getUrl() == null || !webView.getUrl().contains("/apps/webapp-navigation-bar/")) {
								webView.loadUrl(webServer.getUrl() + "/apps/webapp-navigation-bar/index.html?app");
							}
						} else {
							Log.d("HardwareInitialiser", "appsyncer fail and no contents");
							if (skipWifiWait.get()) {
								showDownloadError();
							} else {
								// Setting firstRun again lets the next WifiWaitTask call
								// startAppSync once more, this time against the remote base URL
								// chosen because skipWifiWait is set.
								skipWifiWait.set(true);
								firstRun.set(true);
								startWifiCheck();
							}
						}
					}
				}
			});

			// After two seconds the progress page replaces the current page unless the navigation
			// app is already showing; keepCurrentPage true forces the replacement. The only caller
			// passes false.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (webView.getUrl() == null || !webView.getUrl().contains("/apps/webapp-navigation-bar/") || keepCurrentPage == true) {
						Log.d("HardwareInitialiser", "loading progress page");
						webView.loadUrl(progressUrl);
					} else {
						Log.d("HardwareInitialiser", "NOT loading progress page");
					}
				}
			}, 2000);
		}

		/**
		 * Background check started by every startWifiCheck. doInBackground returns "success" or
		 * the text of a server start error, and onPostExecute treats anything else as a download
		 * error.
		 */
		private class WifiWaitTask extends AsyncTask<Void, String, String> {
			private AlertDialog wifiDialog;

			@Override
			protected void onCancelled(String result) {
				Log.d("HardwareInitialiser","oncancelled!");
			}

			/**
			 * Runs on the UI thread after a normal finish but not after a cancel. The sync starts
			 * only while firstRun is set, so later checks from onStart or nativeWifiReassoc
			 * normally only re-verify the network.
			 */
			@Override
			protected void onPostExecute(String result) {
				Log.d("HardwareInitialiser", "post done!");

				pageLoaded.set(true);
				if (!"success".equals(result)) {
					showDownloadError();
					return;
				}
				if(firstRun.get() == true) {
					startAppSync(false);
				}
				firstRun.set(false);
			}

			@Override
			protected String doInBackground(Void... params) {
				// The server is started once and reused while it is alive. A start failure returns
				// the exception text, which onPostExecute turns into the download error dialog.
				if (!webServer.isAlive()) {
					try {
						webServer.start();
						Log.d("HardwareInitialiser", "started local web server");
					} catch (IOException e) {
						e.printStackTrace();
						return e.toString();
					}
				}
				// On API 27 and above the location permission is requested with code 42. This
				// thread then sleeps in one-second steps until onRequestPermissionsResult sets
				// permissionAnswered, whatever the answer was.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 42);
					while (permissionAnswered.get() == false) {
						try {
							Log.d("HardwareInitialiser", "waiting for permission user answer");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				Log.d("HardwareInitialiser","checking for Wifi");
				String currentSsid = wifiConnector.getCurrentSsid();
				// That literal SSID means the name could not be read, so the wait is skipped and
				// the remote base URL will be used.
				if ("<unknown ssid>".equals(currentSsid)) {
					skipWifiWait.set(true);
				}
				// Polls once a second until the SSID contains networkSsid, the user skips, or the
				// task is cancelled; a null SSID keeps the loop waiting.
				while (currentSsid == null || !currentSsid.contains(networkSsid)) {
					if (skipWifiWait.get() || isCancelled()) {
						break;
					}
					Log.d("HardwareInitialiser", "current SSID is " + currentSsid);
					// The dialog is built on the main thread and only when none is showing. Its
					// positive button sets skipWifiWait. The negative button only closes the
					// dialog, so the next pass of the loop shows it again.
					if (wifiDialog == null || !wifiDialog.isShowing()) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(getString(R.string.wifi_message_part1) + " 'Exhibit WLAN'. " + getString(R.string.wifi_message_part2))
										.setTitle(R.string.wifi_title)
										.setCancelable(false);
								builder.setPositiveButton(R.string.wifi_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										skipWifiWait.set(true);
									}
								});
								builder.setNegativeButton(R.string.wifi_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								wifiDialog = builder.create();
								wifiDialog.show();
							}
						});
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentSsid = wifiConnector.getCurrentSsid();
				}
				// Dismisses any dialog still open once the SSID matched, the wait was skipped or
				// the task was cancelled.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						if (wifiDialog != null) {
							wifiDialog.dismiss();
						}
					}
				});
				// Points all later syncs, including the retry in startAppSync, at the remote base
				// URL.
				if (skipWifiWait.get() == true) {
					baseUrl = "http://cms.vendor.example/CONTENT_ID";
					Log.d("HardwareInitialiser","using cloud download from " + baseUrl);
				}

				Log.d("HardwareInitialiser","thread done");
				return "success";
			}
		}
	}

	/**
	 * Events carry 1 for on and 0 for off; any other value sends nothing to the page.
	 */
	@Subscribe
	public void OnBluetoothStateChanged(BluetoothStateChangedEvent event) {
		if (event.intValue == 1) {
			Log.v("WebActivity", "OnBluetoothChanged(): ON");
			webView.loadUrl("javascript:nativeOnBluetoothStateChanged(true)");
		}

		if (event.intValue == 0) {
			Log.v("WebActivity", "OnBluetoothChanged(): OFF");
			webView.loadUrl("javascript:nativeOnBluetoothStateChanged(false)");
		}
	}

	/**
	 * Ignores the event's contents, reads the current GPS provider state and forwards it as a
	 * boolean.
	 */
	@Subscribe
	public void OnLocationProviderChanged(LocationProviderChangedEvent event) {
		LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.v("WebActivity", "OnLocationProviderChanged(): GPS ON");
			webView.loadUrl("javascript:nativeOnLocationStateChanged(true)");
		} else {
			Log.v("WebActivity", "OnLocationProviderChanged(): GPS OFF");
			webView.loadUrl("javascript:nativeOnLocationStateChanged(false)");
		}
	}

	@Subscribe
	public void OnHeadsetStateChanged(HeadsetStateChangedEvent event) {
	}

	/**
	 * Registering a null receiver for the battery action returns the last sticky battery intent
	 * without registering anything. A null intent, or a status other than charging, full or
	 * discharging, sends "unknown".
	 */
	@Subscribe
	public void OnPowerConnectionChanged(PowerConnectionChangedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String state = "unknown";
				try {
					IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					Intent batteryStatus = registerReceiver(null, ifilter);
					int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					switch (status) {
						case BatteryManager.BATTERY_STATUS_CHARGING:
							state = "charging";
							break;
						case BatteryManager.BATTERY_STATUS_FULL:
							state = "full";
							break;
						case BatteryManager.BATTERY_STATUS_DISCHARGING:
							state = "discharging";
							break;
					}
				} catch (NullPointerException e) {
				}
				webView.loadUrl("javascript:nativeOnBatteryStateChanged(\"" + state + "\")");
			}
		});
	}

	/**
	 * Request code 666 comes back from the location settings screen opened by
	 * nativeLocationEnable. The result code is ignored, and the current GPS provider state decides
	 * between 'enabled' and 'denied'.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (requestCode == 666) {
			LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				enableNativeLocationUpdates();
				webView.loadUrl("javascript:nativeOnLocationEnable('enabled')");
			} else {
				webView.loadUrl("javascript:nativeOnLocationEnable('denied')");
			}
		}
	}

	/**
	 * Closes the activity when no page has loaded yet or the error page is showing, and otherwise
	 * leaves fullscreen video first. It only goes back while the history holds four steps back, so
	 * with fewer entries Back closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (pageLoaded.get() == false || pageError) {
			closeActivity();
		} else if (customView != null) {
			chromeClient.onHideCustomView();
		} else if (webView.canGoBackOrForward(-4)) {
			webView.goBack();
		} else {
			closeActivity();
		}
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WebActivity", "onCreate");
		setContentView(R.layout.act_web);
		// A saved "base_url" preference overrides the default base URL.
		if (PreferenceHelper.getPreference(this, "base_url") != null) {
			baseUrl = (String) PreferenceHelper.getPreference(this, "base_url");
		}

		eventBus = BusProvider.getBus();
		eventBus.register(this);

		// If the last scan results contain an SSID with exactly that name and the matching hotspot
		// login package is installed, a dialog offers to launch it. A missing package throws
		// NameNotFoundException and skips the dialog, and null scan results are ignored as well.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean tkcFound = false;
		try {
			List<ScanResult> scan_results = wifiManager.getScanResults();
			for (ScanResult n : scan_results) {
				if (n.SSID.equals("Telekom")) {
					tkcFound = true;
					break;
				}
			}
		} catch (NullPointerException npe) {
		}

		if (tkcFound) {
				try {
					getPackageManager().getPackageInfo("de.telekom.hotspotlogin.de", PackageManager.GET_ACTIVITIES);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.hotspot_title);
					builder.setMessage(R.string.hotspot_message);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.hotspot_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent launchIntent = getPackageManager().getLaunchIntentForPackage("de.telekom.hotspotlogin.de");
							startActivity(launchIntent);
						}
					});
					builder.setNegativeButton(R.string.hotspot_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (PackageManager.NameNotFoundException e) {
				}
		}

		webView = findViewById(R.id.mainWebView);
		mainContent = findViewById(R.id.main_content);
		fullscreenContainer = findViewById(R.id.target_view);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Geolocation permissions granted by the chrome client are stored under the app's files
		// directory.
		webView.getSettings().setGeolocationDatabasePath(getApplicationContext().getFilesDir().getPath());
		webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            Log.d("WebActivity", "enabling hw accel");
        }

		webView.setWebViewClient(new PageWebViewClient());
		chromeClient = new FullscreenChromeClient();
		webView.setWebChromeClient(chromeClient);
		webView.addJavascriptInterface(new NativeJsBridge(), "nativeInterface");


		// Local placeholder page shown until the sync loads the progress page or the navigation
		// app.
		webView.loadUrl("file:///android_asset/waiting.html");

		wifiMonitor = new HardwareInitialiser(this);

		try {
			// If the scanner cannot be created, bluetoothDetector stays null; its users guard with
			// null checks or catch blocks.
			bluetoothDetector = new BleScanner(this, "133718FE42AA8813AA4FEA4903000000", this);
		} catch (Exception e) {
			Log.d("WebActivity","BT detector init FAIL!");
			e.printStackTrace();
		}

		//create a wifi lock
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Because the lock is not reference counted, the single release in onDestroy frees it
		// whatever the number of acquires.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WebActivity");
		wifiLock.setReferenceCounted(false);
		//lock it
		wifiLock.acquire();

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d("WebActivity","yeah got audio focus!");
		} else {
			Log.d("WebActivity","uhhh, failed to get audio focus");
		}

		// Remote debugging of web contents follows the app's debuggable flag.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// getExternalFilesDir can return null, and the resulting exception falls back to internal
		// storage. Either root gets a boxx folder with apps and cache subfolders.
		String rootDir;
		try {
			rootDir = getExternalFilesDir(null).getAbsolutePath();
		} catch (NullPointerException e) {
			rootDir = getFilesDir().getAbsolutePath();
		}
		rootDir += "/boxx/";
		(new File(rootDir + "apps")).mkdirs();
		(new File(rootDir + "cache")).mkdirs();
		webServer = new LocalWebServer(rootDir, 10047);

		SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

		// Power connect and disconnect share one filter, and the location provider action is given
		// as a literal string.
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(locationProviderReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
		IntentFilter powerFilter = new IntentFilter();
		powerFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
		powerFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
		registerReceiver(powerReceiver, powerFilter);
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

	}

	/**
	 * Long-pressing Back finishes the activity at once, bypassing the history and fullscreen
	 * handling in onBackPressed.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//activity exit
			closeActivity();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}


	/**
	 * Releases what onCreate acquired: the scan, wifi lock, receivers, audio focus, location and
	 * step listeners, web server and syncer. Failures while stopping the scan or the server are
	 * ignored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("WebActivity","onDestroy()");
		try { bluetoothDetector.stopScan(); } catch (Exception e) {}
		wifiLock.release();
		unregisterReceiver(headsetReceiver);
		unregisterReceiver(bluetoothReceiver);
		unregisterReceiver(locationProviderReceiver);
		unregisterReceiver(powerReceiver);
		unregisterReceiver(wifiReceiver);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		while (headsetUnmuteCount > 0) {
			Log.d("WebActivity","Headset is plugged, unmuting audio");
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			headsetUnmuteCount--;
		}
		am.abandonAudioFocus(audioFocusListener);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(pedometerListener);
		webView.loadUrl("about:blank");

		try {webServer.stop(); } catch (Exception e) {}
		AppSyncer.getInstance().stop();
		eventBus.unregister(wifiMonitor);
		eventBus.unregister(this);
	}

	@Override
	protected void onNewIntent(Intent resultData)
	{
			super.onNewIntent(resultData);
			Log.d("WebActivity","onNewIntent");
	}

	/**
	 * Every result releases the wait in WifiWaitTask, including the code 42 request. Only code 11,
	 * sent by enableNativeLocationUpdates, starts location updates when granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionAnswered.set(true);
		// an interrupted request delivers no results; treat it as denied
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (granted) {
			Log.d("WebActivity", "Permission result: granted");
		} else {
			Log.d("WebActivity", "Permission result: denied");
		}
		if (requestCode == 11) {
			if (granted) {
				Log.d("WebActivity", "onRequestPermissionsResult: insecure origin, permission granted, enabling native location updates");
				enableNativeLocationUpdates();
			} else {
				Log.d("WebActivity", "onRequestPermissionsResult: insecure origin, permission DENIED, NOT enabling native location updates");
			}
		}
	}

	/**
	 * Runs the wifi check every time the activity becomes visible. onStop cancels it, so a check
	 * cut short by leaving the activity starts again on return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("WebActivity","onStart()");
		wifiMonitor.startWifiCheck();
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("WebActivity","onStop()");
		wifiMonitor.cancelWifiTask();
	}

	/**
	 * Acts only for base URLs that do not start with "https". Without fine location permission on
	 * API 23 and above it requests it with code 11 and returns, and the result handler calls back
	 * here once it is granted. GPS updates then arrive at most every 5000 ms and after 1 m of
	 * movement.
	 */
	private void enableNativeLocationUpdates() {
		if (!baseUrl.startsWith("https")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 11);
				return;
			}
			Log.d("WebActivity", "enableNativeLocationUpdatesForInsecureOrigin: insecure origin, enabling native location updates");
			LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);
		}
	}

	/**
	 * Only finishes the activity; the cleanup happens in onDestroy.
	 */
	private void closeActivity() {
		WebActivity.this.finish();
	}

	/**
	 * Identifier and address go to the page as quoted strings, RSSI and TX power as numbers.
	 */
	@Override
	public void onDeviceFound(Beacon beacon) {
    	Log.v("WebActivity","OnScanResult: " + beacon.toString() );
    	webView.loadUrl("javascript:nativeOnBluetoothScanResult(\"" + beacon.getIdentifier() + "\",\"" + beacon.address + "\"," + beacon.getRssi() + "," + beacon.txPower + ")");
	}
	@Override
	public void onScanIdle() {
	}
	@Override
	public void onResetBegin() {
    }
	@Override
	public void onScanStarted() {
    }

	/**
	 * Tracks whether the current load failed and the last URL that loaded without error. These
	 * decide between retrying, notifying the page and showing an inline error page.
	 */
	private class PageWebViewClient extends WebViewClient {

		private boolean loadError = false;
		private String lastUrl;

		/**
		 * BLE scanning resumes on pages loaded over http: and stops when each load starts. A
		 * failed load gets the inline error page when the last good URL is missing or a file: URL.
		 */
		public void onPageFinished(WebView view, String url) {
			try {
				setTitle(view.getTitle());
			} catch (NullPointerException npe) {
			}
			view.clearCache(true);

			if (bluetoothDetector != null) {
				if (url.startsWith("http:")) {
					bluetoothDetector.startScan();
				}
			}
			Log.d("WebActivity","done loading " + url + " with error: " + loadError);
			if (loadError == false) {
				lastUrl = url;
				// The inline error page is itself loaded as data:, so its own finish must not
				// clear pageError.
				if (!url.startsWith("data:")) {
					pageError = false;
				}
			}
			if (loadError && (lastUrl == null || lastUrl.startsWith("file://"))) {
				String network_error = getString(R.string.network_error);
				// The text colour comes from the ui_text resource with alpha dropped; for example
				// 0xFF336699 gives "#336699".
				String data = "<html><head><style>html, body {\n"
                    + "    margin: 0;\n"
                    + "    padding: 0;\n"
                    + "    width: 100%;\n"
                    + "    height: 100%;\n"
                    + "    display: table\n"
                    + "}\n"
                    + "#content {\n"
                    + "    display: table-cell;\n"
                    + "    text-align: center;\n"
                    + "    vertical-align: middle;\n"
                    + "    color: " + String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.ui_text)))+ "\n"
                    + "}  </style></head><body><div id=\"content\">"
                    + network_error
                    + "</div></body></html>";
				view.loadData(data,"text/html",null);
				pageError = true;
			}
		}

		/**
		 * Clears the error flag for the new load and pauses BLE scanning; a null scanner throws,
		 * and the exception is ignored.
		 */
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			Log.d("WebActivity","start loading " + url);
			loadError = false;
            try {
                bluetoothDetector.stopScan();
            } catch (Exception e) {}
		}

		/**
		 * Navigation app URLs on the fixed address or on the local server are reloaded unchanged,
		 * and a failure under the syncer's server URL reloads that URL. Any other failure is
		 * passed to the page as an error code and the failing URL.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("WebActivity","onReceivedError " + description + " loading " + failingUrl);
			loadError = true;
			if (failingUrl.equals("http://10.0.0.1/apps/webapp-navigation-bar/?app")) {
				webView.loadUrl("http://10.0.0.1/apps/webapp-navigation-bar/?app");
			} else if (webServer != null && failingUrl.equals(webServer.getUrl() + "/apps/webapp-navigation-bar/index.html?app")) {
				webView.loadUrl(webServer.getUrl() + "/apps/webapp-navigation-bar/index.html?app");
			} else if (webServer != null && failingUrl.contains(AppSyncer.getInstance().getServerUrl())) {
				webView.loadUrl(AppSyncer.getInstance().getServerUrl());
			} else {
				webView.loadUrl("javascript:nativeOnContentLoadError(" + errorCode + ",\"" + failingUrl + "\")");
			}
		}
	}

	private class FullscreenChromeClient extends WebChromeClient {

		/**
		 * Grants geolocation to every origin without retaining the decision.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
		}

		/**
		 * Reverses onShowCustomView and tells the web view the custom view is gone; does nothing
		 * when none is shown.
		 */
		public void onHideCustomView() {
			if (customView == null)
				return;

			customView.setVisibility(View.GONE);
			fullscreenContainer.removeView(customView);
			customView = null;
			fullscreenContainer.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			mainContent.setVisibility(View.VISIBLE);
		}

		/**
		 * Shows the video view over the page: the main content is hidden, the view is added to the
		 * fullscreen container, and the close button is raised above it. onHideCustomView relies
		 * on the callback and view stored here.
		 */
		public void onShowCustomView(View view, CustomViewCallback callback) {
			customViewCallback = callback;
			view.setBackgroundColor(Color.TRANSPARENT);

			fullscreenContainer.addView(view);
			customView = view;
			mainContent.setVisibility(View.GONE);

			Button closeButton = fullscreenContainer.findViewById(R.id.target_view_button_close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("WebActivity", "fullscreen video close button hit");
					FullscreenChromeClient.this.onHideCustomView();
				}
			});
			closeButton.bringToFront();
			fullscreenContainer.setVisibility(View.VISIBLE);
			fullscreenContainer.bringToFront();
		}
	}

	/**
	 * Methods the page calls through the nativeInterface object. They run on a web view background
	 * thread, so anything that touches views or dialogs is posted to the UI thread. Values that
	 * cannot be read come back as null or fixed defaults.
	 */
	private class NativeJsBridge {

		private Logger logger = LoggerFactory.getLogger(NativeJsBridge.class);

		/**
		 * When asked, calls restartApp with 100 and 0, then ends the process in either case.
		 */
		@JavascriptInterface
		public void nativeAppExit(boolean restart) {
			if (restart) {
				PreferenceHelper.restartApp(WebActivity.this, 100, 0);
			}
			System.exit(0);
		}

		@JavascriptInterface
		public void nativeAppGoBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goBack();
                }
            });
		}

		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public String nativeAppGetExhibitionID() {
			return "";
		}

		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public boolean nativeAppGetIsLoaner() {
			return false;
		}

		@JavascriptInterface
		public void nativeAppPreventSleep(final boolean prevent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setKeepScreenOn(prevent);
                }
            });
		}

		/**
		 * Returns the version name with the version code in parentheses, for example name 2.1 and
		 * code 34 give "2.1(34)"; returns null if the lookup fails.
		 */
		@JavascriptInterface
		public String nativeAppGetVersion() {
			try {
				PackageInfo pInfo = WebActivity.this.getPackageManager().getPackageInfo(WebActivity.this.getPackageName(), 0);
				return pInfo.versionName + "(" + pInfo.versionCode + ")";
			} catch (Exception e) {
				// ignore
			}
			return null;
		}

		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public boolean nativeAppNeedsVolumeControl() {
			return false;
		}

		/**
		 * Percentage taken from the sticky battery intent: level 45 on scale 100 gives 0.45 and
		 * returns 45. The float division keeps the fraction until the final cast truncates it, so
		 * 2 of 3 returns 66.
		 */
		@JavascriptInterface
		public int nativeBatteryGetLevel() {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = registerReceiver(null, ifilter);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			float batteryPct = level / (float)scale;
			return (int) (batteryPct * 100);
		}

		@JavascriptInterface
		public String nativeBatteryGetState() {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = registerReceiver(null, ifilter);

			// Are we charging / charged?
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

			switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					return "charging";
				case BatteryManager.BATTERY_STATUS_FULL:
					return "full";
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					return "discharging";
			}
			return "unknown";
		}

		@JavascriptInterface
		public boolean nativeBluetoothHasLE() {
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}

		@JavascriptInterface
		public String nativeInfoGetOS() {
			return "Android";
		}

		/**
		 * Returns the fixed value 19, whatever the device's real API level is.
		 */
		@JavascriptInterface
		public int nativeInfoGetAPIVersion() {
			return 19;
		}

		@JavascriptInterface
		public String nativeInfoGetOSVersion() {
			return Build.VERSION.RELEASE;
		}

		@JavascriptInterface
		public String nativeInfoGetModel() {
			return Build.MODEL + " " + Build.DEVICE;
		}

		@JavascriptInterface
		public String nativeInfoGetDeviceUID() {
			// ANDROID_ID prefixed with "Android:".
			return "Android:" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		}

		@SuppressLint("HardwareIds")
		@JavascriptInterface
		public String nativeInfoGetWifiMAC() {
			try {
				final WifiManager wifiManager = (WifiManager) WebActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				return wifiManager.getConnectionInfo().getMacAddress();
			} catch (Exception e) {
				// ignore
			}
            return null;
        }

		@JavascriptInterface
		public String nativeInfoGetBluetoothMAC() {
			return BleScanner.getLocalAddress();
		}

		/**
		 * A stored "device_name" preference takes priority over the Bluetooth adapter name;
		 * returns null if neither can be read. nativeInfoSetDeviceName writes that same
		 * preference.
		 */
		@JavascriptInterface
		public String nativeInfoGetDeviceName() {
			String preferenceDeviceName = (String) PreferenceHelper.getPreference(WebActivity.this, "device_name");
			if (preferenceDeviceName != null) {
				return preferenceDeviceName;
			} else {
				try {
					return BluetoothAdapter.getDefaultAdapter().getName();
				} catch (Exception e) {
					// ignore
				}
			}
			return null;
		}

		@JavascriptInterface
		public boolean nativeInfoSetDeviceName(String name) {
			return PreferenceHelper.putPreference(WebActivity.this, "device_name", name);
		}

		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public String nativeARGetVersion() {
			return null;
		}

		@JavascriptInterface
		public void nativeARStart(String url) {
		}

		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public boolean nativeAudioIsHeadphonePlugged() {
			return false;
		}

		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public boolean nativeVRShowMono(String url) {
			return false;
		}
		
		@SuppressWarnings("SameReturnValue")
		@JavascriptInterface
		public boolean nativeVRShowVideoMono(String url) {
			return false;
		}

		@JavascriptInterface
		public void nativeAppSetBackgroundColour(int colour) {
		}

		/**
		 * Answers through nativeOnBluetoothEnable with not-available, already-on, enabled,
		 * hardware-error or denied. On the dialog path the answer comes only after the user
		 * presses a button.
		 */
		@JavascriptInterface
		public void nativeBluetoothEnable() {
			Log.v("WebActivity", "nativeBluetoothEnable");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        webView.loadUrl("javascript:nativeOnBluetoothEnable('not-available')");
                        return;
                    }
                    if (BleScanner.isBluetoothEnabled()) {
                        webView.loadUrl("javascript:nativeOnBluetoothEnable('already-on')");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                        builder.setMessage(R.string.bluetooth_message).setTitle(R.string.bluetooth_title).setCancelable(false);
                        builder.setPositiveButton(R.string.bluetooth_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (BleScanner.setBluetoothEnabled(true)) {
                                    webView.loadUrl("javascript:nativeOnBluetoothEnable('enabled')");
                                } else {
                                    webView.loadUrl("javascript:nativeOnBluetoothEnable('hardware-error')");
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.bluetooth_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                webView.loadUrl("javascript:nativeOnBluetoothEnable('denied')");
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

		}

		/**
		 * Any failure, including a scanner that was never created, is ignored.
		 */
		@JavascriptInterface
		public void nativeBluetoothDoScan(boolean doScan) {
			Log.v("WebActivity", "nativeBluetoothDoScan " + doScan);
            try {
                if (doScan) {
                    bluetoothDetector.startScan();
                } else {
                    bluetoothDetector.stopScan();
                }
            } catch (Exception e) {}
		}

		/**
		 * Answers not-available, already-on or denied directly. The positive button opens location
		 * settings with code 666, and onActivityResult sends the final answer. When GPS is already
		 * on, native updates are started as well.
		 */
		@JavascriptInterface
		public void nativeLocationEnable() {
			Log.v("WebActivity", "nativeLocationEnable");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locationMgr.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        webView.loadUrl("javascript:nativeOnLocationEnable('not-available')");
                        return;
                    }
                    if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        webView.loadUrl("javascript:nativeOnLocationEnable('already-on')");
                        enableNativeLocationUpdates();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                        builder.setMessage(R.string.gps_message).setTitle(R.string.gps_title).setCancelable(false);
                        builder.setPositiveButton(R.string.gps_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 666);
                            }
                        });
                        builder.setNegativeButton(R.string.gps_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                webView.loadUrl("javascript:nativeOnLocationEnable('denied')");
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

		}

		/**
		 * Sets the brightness of this window only, passing the value through unchanged as
		 * screenBrightness.
		 */
		@JavascriptInterface
		public void nativeSetBrightness(final double level) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.v("WebActivity", "nativeSetBrightness " + level);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = (float) level;
                    getWindow().setAttributes(lp);
                }
            });
		}

		/**
		 * The title is the text after the last slash, for example ".../media/clip.mp4" gives
		 * "clip.mp4". The system download manager performs the download and shows a notification
		 * when it completes.
		 */
		@JavascriptInterface
		public void nativeContentDownload(String url) {
			String filename = url.substring(url.lastIndexOf('/') + 1);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setDescription("Downloading from MediaHub");
			request.setTitle(filename);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			Toast.makeText(WebActivity.this, "Downloading " + filename, Toast.LENGTH_SHORT).show();
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		}

		/**
		 * When the URL contains the host string checked here and the named package is installed
		 * and enabled, the URL is wrapped in that app's scheme. Otherwise, or on
		 * NameNotFoundException, the plain URL opens with ACTION_VIEW.
		 */
		@JavascriptInterface
		public void nativeContentOpen(String url) {
			Uri uri = Uri.parse(url);
			if (url.contains("facebook.com")) {
				try {
					ApplicationInfo app = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
					if (app.enabled) {
						uri = Uri.parse("fb://facewebmodal/f?href=" + url);
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		}

		@JavascriptInterface
		public void nativeContentShareText(String text) {
			Log.d("WebActivity","nativeContentShareText: " + text);
			ShareUtils.shareContent(WebActivity.this,null, "text/plain", text);
		}

		/**
		 * Downloads to a fixed file name in the external cache, so each share overwrites the
		 * previous one. The share sheet opens only when the listener receives a non-null path.
		 * Without an external cache dir it shows a toast and stops.
		 */
		@JavascriptInterface
		public void nativeContentShare(final String url) {
			Log.d("WebActivity","nativeContentShare: " + url);
			try {
				File cacheDir = getExternalCacheDir();
				if (cacheDir == null) {
					Toast.makeText(WebActivity.this,"Error: could not access storage :-(",Toast.LENGTH_LONG).show();
					return;
				}

				FileDownloader fileDownloader = new FileDownloader();
				fileDownloader.downloadFile(new Handler(Looper.getMainLooper()), url, cacheDir.getAbsolutePath()+"/nativeContentShareFile",null, new DownloadListener() {
					@Override
					public void onFinished(String path) {
						Log.d("WebActivity", "nativeContentShare: download of " + url + " to " + path + " complete");
						if (path != null) {
							ShareUtils.shareContent(WebActivity.this, path, "image/*", getString(R.string.socialmedia_screenshot_caption));
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns false when the device lacks the step counter feature. Enabling resets the
		 * baseline so counting starts from zero, and disabling unregisters the listener from this
		 * sensor only.
		 */
		@JavascriptInterface
		public boolean nativePedometerDoMeasure(boolean enable) {
			PackageManager packageManager = getPackageManager();
			boolean pedometerAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
			if (!pedometerAvailable) {
				Log.d("WebActivity", "pedometer step counting not available!");
				return false;
			}

			SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

			if (enable) {
				initialStepCount = 0;
				sensorManager.registerListener(pedometerListener, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);
			} else {
				sensorManager.unregisterListener(pedometerListener, stepSensor);
			}
			return true;
		}

		@JavascriptInterface
		public void nativeAudioMute(boolean mute) {

		}

		@JavascriptInterface
		public void nativeAudioCrankUp(boolean muteAfterwards) {
		}

		/**
		 * Reruns the network check; with firstRun already cleared this does not sync again.
		 */
		@JavascriptInterface
		public void nativeWifiReassoc() {
			wifiMonitor.startWifiCheck();
		}

		/**
		 * Runs an offline sync for the given uid on the main thread and returns true at once,
		 * before the sync starts.
		 */
		@JavascriptInterface
		public boolean nativeAppStartOfflineAppSync(final String uid) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
					AppSyncer.getInstance().startSync(WebActivity.this, baseUrl, webServer.getRootDir(), uid, new AppSyncer.ProgressListener() {
						@Override
						public void onProgress(final int done, final int total, final Error error) {
							// Each progress callback is posted to the web view before the page is
							// called. The error message is passed in quotes, or as the JS literal
							// null when there is none.
							webView.post(new Runnable() {
								@Override
								public void run() {
									String errStr = null;
									if (error != null) {
										errStr = "'" + error.getMessage() + "'";
									}
									webView.loadUrl("javascript:nativeOnAppOfflineAppSyncProgress(" + done + "," + total + "," + errStr + ")");
								}
							});
						}
					}, null);
                }
            });
			return true;
		}

		@JavascriptInterface
		public void nativeAppStartOfflineAppCheck() {
		}

		/**
		 * Both this method and the next return what the syncer finds under the local server root.
		 */
		@JavascriptInterface
		public String nativeAppGetOfflineApps() {
			return AppSyncer.getInstance().findInstalledApps(webServer.getRootDir());
		}

		@JavascriptInterface
		public String nativeAppGetOfflineAppsWithVersion() {
			return AppSyncer.getInstance().getAppsJson(webServer.getRootDir());
		}

		@JavascriptInterface
		public void nativeAppDoLog(String logString) {
			logger.debug(logString);
		}

		/**
		 * Finds the appender named "rolling" to get its window size, which is max index plus one,
		 * and its file size, with the unit suffix cut and the number multiplied by 1024. Example:
		 * "512KB" with max index 3 gives 524288 bytes and candidates log.0 to log.3. With three
		 * existing files and desiredMinSize 1200000, 1200000/524288 gives 2 files, appended oldest
		 * first: log.1, then log.0.
		 */
		@JavascriptInterface
		public String nativeAppGetLog(int desiredMinSize) {
			int rollingMaxBackupIndex = 0;
			int rollingFileSize = 0;

			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			java.util.List<ch.qos.logback.classic.Logger> currLoggerList = context.getLoggerList();
			for(ch.qos.logback.classic.Logger logger : currLoggerList) {
				Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
				while(it.hasNext()) {
					Appender<ILoggingEvent> appender = it.next();
					if (appender.getName().equals("rolling")) {
						RollingFileAppender rollingAppender = (RollingFileAppender)appender;
						rollingMaxBackupIndex = ((FixedWindowRollingPolicy)rollingAppender.getRollingPolicy()).getMaxIndex()+1;
						String fileSize = ((SizeBasedTriggeringPolicy)rollingAppender.getTriggeringPolicy()).getMaxFileSize();
						fileSize = fileSize.substring(0,fileSize.length()-2); // cut off KB
						rollingFileSize = 1024 * Integer.valueOf(fileSize);
					}
				}
			}

			ArrayList<String> logFiles = new ArrayList<>();
			for (int i = 0; i < rollingMaxBackupIndex; i++) {
				File f = new File(getFilesDir().getAbsolutePath() + "/log." + i + ".txt");
				if (f.exists()) {
					logFiles.add(f.getAbsolutePath());
				}
			}

			int filesRequested;
			// Requests smaller than one file still return one file when any exist, and requests
			// larger than all files together return all of them.
			if (desiredMinSize < rollingFileSize) {
				filesRequested = Math.min(1, logFiles.size());
			} else if (desiredMinSize > logFiles.size()*rollingFileSize) {
				filesRequested = logFiles.size();
			} else {
				filesRequested = desiredMinSize/rollingFileSize;
			}

			Log.d("WebActivity","nativeAppGetLog("+desiredMinSize+") found " + logFiles.size() + " logs (of max " + rollingMaxBackupIndex + " with size " + rollingFileSize + "), returning " + filesRequested);

			StringBuilder logContents = new StringBuilder(rollingFileSize);
			for (int i = filesRequested-1; i >= 0; i--) {
				logContents.append(FileUtils.readFile(logFiles.get(i)));
			}

			return logContents.toString();
		}
	}
}
