/*
 * Drives the app through its start in Robolectric for the other tests. It serves a folder over
 * local HTTP and records each requested path in requests, stores base_url, and fakes a joined
 * Wi-Fi. It then builds StartActivity and replays the intent it started into WebActivity. Helpers
 * call the page's bridge by reflection, and idleUntil() alternates real sleeps with main-looper
 * time so that background work and posted callbacks both advance. The requests and
 * RecordingWebView.urls lists are shared across calls; launch() clears only the URL list.
 */
package com.solvoza.shoutrboxxapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.solvoza.shoutrboxxapp.mps.R;
import com.solvoza.shoutrboxxapp.sync.AppSyncer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import app.util.PreferenceHelper;
import fi.iki.elonen.SimpleWebServer;

/**
 * Does the host's and the user's part of a start: serves a box, points base_url at it, starts
 * StartActivity, follows it into WebActivity, answers the location prompt and joins the Wi-Fi.
 */
public class AppHarness {

    /** The paths the box was asked for. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static SimpleWebServer serve(File dir) throws IOException {
        // Port 0 lets the OS pick a free port; url() reads the real one back.
        SimpleWebServer server = new SimpleWebServer("127.0.0.1", 0, dir, true) {
            @Override
            public Response serve(IHTTPSession session) {
                // The path is recorded before serving, so paths that end in errors are listed too.
                // The list is never cleared here.
                requests.add(session.getUri());
                return super.serve(session);
            }
        };
        server.start();
        return server;
    }

    public static String url(SimpleWebServer server) {
        return "http://127.0.0.1:" + server.getListeningPort();
    }

    public static ActivityController<WebActivity> start(String baseUrl) {
        // The Wi-Fi is set before launch, so the app already sees a connection when it starts.
        joinWifi("Exhibit WLAN");
        return launch(baseUrl);
    }

    /** Starts the app as its launcher does and answers the location prompt. */
    public static ActivityController<WebActivity> launch(String baseUrl) {
        // Clearing the list makes lastUrl() reflect only this launch.
        RecordingWebView.urls.clear();
        Context app = RuntimeEnvironment.getApplication();
        // This must be stored before StartActivity is set up, since the launch reads it.
        PreferenceHelper.putPreference(app, "base_url", baseUrl);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The intent StartActivity issued is handed to WebActivity, so WebActivity gets the same
        // extras as on a device.
        Intent next = shadowOf(start).getNextStartedActivity();
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, next).setup();
        // This delivers a granted fine-location result as if the user had accepted the prompt.
        web.get().onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        return web;
    }

    /** A copy of the box stand-in that a test may change. */
    public static File copyBox(File to) throws IOException {
        // The path is relative to the test's working directory.
        Path from = Paths.get("stubs/boxx");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the root first and parents before children, so folders exist
            // before their files. The root is copied onto to itself, so to should be empty or
            // absent.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }

    /** The folder that the app syncs into and serves. */
    public static File root() {
        // The folder lies under the app's external files directory, as Robolectric provides it.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "boxx");
    }

    /** Calls the page's bridge object as the page would. */
    public static Object call(ActivityController<WebActivity> web, String name, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) web.get().findViewById(R.id.mainWebView)).getJavascriptInterface("nativeInterface");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // The first declared method with this name and argument count is used. setAccessible
            // also lets non-public methods be called.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The quotes copy how Android reports a UTF-8 SSID, which WifiUtils.unquoteSsid strips.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        // COMPLETED marks the association as finished, so the connection counts as joined.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    public static String lastUrl() {
        // At least one URL must be recorded; an empty list throws IndexOutOfBoundsException.
        return RecordingWebView.urls.get(RecordingWebView.urls.size() - 1);
    }

    /** AppSyncer answers its listeners just before it stops; this waits for the stop. */
    public static void idleUntilSyncStopped() throws Exception {
        // Reads the private AtomicBoolean named running on the AppSyncer singleton.
        Field running = AppSyncer.class.getDeclaredField("running");
        running.setAccessible(true);
        idleUntil(() -> !((AtomicBoolean) running.get(AppSyncer.getInstance())).get());
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The 30-second limit is measured in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The real sleep lets server and executor threads progress. idleFor then runs the
            // main-looper tasks that fall due within the next 20 ms, such as Handler answers.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
