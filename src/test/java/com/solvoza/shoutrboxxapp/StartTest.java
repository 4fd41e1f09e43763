/*
 * Checks start-up. StartActivity installs its own uncaught-exception handler, launches WebActivity
 * and finishes. WebActivity, started through AppHarness, first loads the waiting page, keeps
 * WebView debugging off, and serves the app's root folder over local HTTP. RecordingWebView is set
 * as the WebView shadow so the loaded URLs and the debugging flag can be read afterwards.
 */
package com.solvoza.shoutrboxxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Scanner;

import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {

    @Test
    public void startOpensWebActivityAndServesItsRootFolder() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(StartActivity.class.getName()));
        // Cleared so the handler does not stay installed for later tests in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(WebActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityController<WebActivity> web = AppHarness.start("http://127.0.0.1:9");
        assertEquals("file:///android_asset/waiting.html", RecordingWebView.urls.get(0));
        assertEquals("no remote debugging outside a debuggable build", false, RecordingWebView.debugging);
        FileUtils.writeFile("hello", AppHarness.root() + "/hello.txt");
        AppHarness.idleUntil(() -> web.get().webServer.isAlive());
        // The activity's web server listens on port 10047 and serves files written under
        // AppHarness.root().
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:10047/hello.txt").openStream())) {
            assertEquals("hello", in.nextLine());
        }
        web.pause().stop().destroy();
    }
}
