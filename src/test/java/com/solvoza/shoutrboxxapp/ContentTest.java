/*
 * Exercises WebActivity's JavaScript bridge through AppHarness.call against Robolectric shadows.
 * Each test builds a fresh, only-created WebActivity and then checks a different effect. Downloads
 * go through the DownloadManager queue; opening a URL, text sharing and file sharing go through
 * started intents. File sharing also covers a local HTTP fetch into the cache, the file-provider
 * URI and the MediaStore insert. The last test checks log files written and read back in order.
 */
package com.solvoza.shoutrboxxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvoza.shoutrboxxapp.mps.R;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Scanner;

import app.util.FileUtils;
import fi.iki.elonen.SimpleWebServer;

import org.slf4j.LoggerFactory;

/**
 * Downloads, opening, sharing and the log, each called through the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> web;
    private WebActivity activity;

    @Before
    public void setUp() {
        // Only create() runs, which is enough for the bridge; no resume is needed.
        web = Robolectric.buildActivity(WebActivity.class).create();
        activity = web.get();
    }

    @After
    public void tearDown() {
        web.destroy();
    }

    @Test
    public void downloadQueuesARequestTitledWithTheFileName() throws Exception {
        // The file is never fetched; the test only checks the queued request. The title comes from
        // the URL's last path segment.
        AppHarness.call(web, "nativeContentDownload", "http://127.0.0.1:9/media/flyer.pdf");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued for the one call.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("flyer.pdf", shadowOf(request).getTitle());
        assertEquals("http://127.0.0.1:9/media/flyer.pdf", shadowOf(request).getUri().toString());
    }

    @Test
    public void openViewsTheUrlAndFacebookInItsApp() throws Exception {
        // An ordinary URL becomes an ACTION_VIEW intent with the same data.
        AppHarness.call(web, "nativeContentOpen", "https://example.org/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // Without the app package installed, the URL is opened as it stands.
        AppHarness.call(web, "nativeContentOpen", "https://www.facebook.com/exhibit");
        assertEquals("https://www.facebook.com/exhibit", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        AppHarness.call(web, "nativeContentOpen", "https://www.facebook.com/exhibit");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/exhibit", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareTextOpensTheChooser() throws Exception {
        // The chooser wraps a send intent whose text and subject are both the shared string.
        AppHarness.call(web, "nativeContentShareText", "Look at this");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.socialmediashare_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareDownloadsTheFileAndSharesItAsImage() throws Exception {
        FileUtils.writeFile("PNG", tmp.getRoot() + "/shot.png");
        SimpleWebServer server = AppHarness.serve(tmp.getRoot());
        try {
            // No server runs at this address, so this download fails. The assertion further down
            // checks that it started nothing.
            AppHarness.call(web, "nativeContentShare", "http://127.0.0.1:9/shot.png");
            AppHarness.call(web, "nativeContentShare", AppHarness.url(server) + "/shot.png");
            // Waits, with real sleeps and looper time, for the activity started by the successful
            // download.
            AppHarness.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            server.stop();
        }
        // The download is saved under a fixed name in the external cache folder, so each share
        // overwrites the last.
        File saved = new File(activity.getExternalCacheDir(), "nativeContentShareFile");
        assertEquals("PNG\n", FileUtils.readFile(saved.getPath()));
        // getNextStartedActivity() consumes the intent, so the next call shows whether a second
        // one exists.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull("the failed download shared nothing", shadowOf(activity).getNextStartedActivity());
        assertEquals("image/*", send.getType());
        assertEquals(activity.getString(R.string.socialmedia_screenshot_caption), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The shared stream is a content URI from the app's file provider, not a file path.
        assertEquals("com.solvoza.shoutrboxxapp.mps.fileprovider", stream.getAuthority());
        // The image is also inserted into MediaStore's external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            row.moveToFirst();
            // Builds the image URI from the first row's _ID and reads the stored bytes through it.
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            assertEquals("PNG", new Scanner(app.getContentResolver().openInputStream(image)).nextLine());
        }
    }

    @Test
    public void logIsWrittenAndReadBackNewestFileLast() throws Exception {
        // a new process reads logback.xml with this app's files folder
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The reset and autoConfig() make logback write to this test's files folder before the
        // bridge logs.
        context.reset();
        new ContextInitializer(context).autoConfig();
        AppHarness.call(web, "nativeAppDoLog", "visitor opened the guide");
        File files = activity.getFilesDir();
        // log.0.txt is the file being written.
        assertTrue(FileUtils.readFile(files + "/log.0.txt").contains("visitor opened the guide"));

        // Older rotated files are faked by hand, with higher numbers being older.
        FileUtils.writeFile("older\n", files + "/log.1.txt");
        FileUtils.writeFile("oldest\n", files + "/log.2.txt");
        // With 10, only the newest file comes back, and it comes back whole even though the logged
        // line alone is longer than 10 characters.
        assertEquals(FileUtils.readFile(files + "/log.0.txt"), AppHarness.call(web, "nativeAppGetLog", 10));
        // With 3 × 64 × 1024 = 196608, all three files fit and are joined oldest first: log.2,
        // log.1, then log.0.
        assertEquals("oldest\nolder\n" + FileUtils.readFile(files + "/log.0.txt"), AppHarness.call(web, "nativeAppGetLog", 3 * 64 * 1024));
    }
}
