/*
 * Runs the whole start against the box served from stubs/boxx and prints what happened: each URL
 * the WebView loaded, the bridge's offline-apps answer, and the first lines served at the final
 * URL.
 */
package com.solvoza.shoutrboxxapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import fi.iki.elonen.SimpleWebServer;

/**
 * The README's start: the app in Robolectric against the box stand-in in stubs/boxx.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        SimpleWebServer box = AppHarness.serve(new File("stubs/boxx"));
        ActivityController<WebActivity> web = AppHarness.start(AppHarness.url(box));
        // The start counts as done once the WebView has loaded the navigation-bar web app.
        AppHarness.idleUntil(() -> AppHarness.lastUrl().contains("/apps/webapp-navigation-bar/"));
        for (String url : RecordingWebView.urls) {
            System.out.println("WebView loaded: " + url);
        }
        System.out.println("nativeAppGetOfflineAppsWithVersion: " + AppHarness.call(web, "nativeAppGetOfflineAppsWithVersion"));
        System.out.println(AppHarness.lastUrl() + " serves:");
        try (Scanner in = new Scanner(new URL(AppHarness.lastUrl()).openStream())) {
            // Prints at most six lines, fewer if the page is shorter.
            for (int i = 0; i < 6 && in.hasNextLine(); i++) {
                System.out.println("  " + in.nextLine());
            }
        }
        // The activity is torn down before the server stops, so it is not cut off from the box
        // while still running.
        web.pause().stop().destroy();
        box.stop();
    }
}
