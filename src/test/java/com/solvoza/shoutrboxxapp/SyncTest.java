/*
 * Runs AppSyncer against a copy of a sample content box served over local HTTP. Runs go either
 * straight through sync() or through a WebActivity started by AppHarness. The tests check what
 * lands on disk, the progress and completion reports, the progress page and the dialogs shown.
 * Every test calls box() first, because tearDown stops the server it stores; web is set only by
 * tests that start an activity. sync() waits for the completion callback and then for the syncer
 * to stop, so runs never overlap.
 */
package com.solvoza.shoutrboxxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvoza.shoutrboxxapp.mps.R;
import com.solvoza.shoutrboxxapp.sync.AppSyncer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.util.FileUtils;
import fi.iki.elonen.SimpleWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SyncTest {
    /**
     * Path of the navigation bar app; tests wait for it to show up in the WebView before checking
     * synced files.
     */
    private static final String NAV = "/apps/webapp-navigation-bar/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by box() and stopped in tearDown.
     */
    private SimpleWebServer box;
    private ActivityController<WebActivity> web;

    @After
    public void tearDown() {
        if (web != null) {
            web.pause().stop().destroy();
        }
        box.stop();
    }

    /**
     * Copies the sample box into a fresh folder and serves it. It returns the folder so a test can
     * edit the box before syncing.
     */
    private File box() throws Exception {
        File dir = AppHarness.copyBox(tmp.newFolder());
        box = AppHarness.serve(dir);
        return dir;
    }

    /**
     * Reads the whole response: \A matches only at the start of input, so next() returns
     * everything. An empty body gives an empty string.
     */
    private static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** One AppSyncer run, as the bridge starts it, into its own folder. */
    private static class Run {
        /**
         * One entry per progress report: done/total, then the error message or null.
         */
        final List<String> progress = new ArrayList<>();
        /**
         * Lists handed to the completion callback; failed stays null in the aborted runs below.
         */
        ArrayList<String> succeeded;
        ArrayList<String> failed;
        /**
         * Set by the completion callback; sync() waits on it.
         */
        boolean done;
    }

    /**
     * Creates the cache folder, starts one run with the box URL and the given index, which may be
     * null, then waits for completion and for the syncer to stop.
     */
    private Run sync(File local, String index) throws Exception {
        Run run = new Run();
        new File(local, "cache").mkdirs();
        AppSyncer.getInstance().startSync(RuntimeEnvironment.getApplication(), AppHarness.url(box), local.getPath(), index,
                (done, total, error) -> run.progress.add(done + "/" + total + " " + (error == null ? null : error.getMessage())),
                (succeeded, failed) -> {
                    run.succeeded = succeeded;
                    run.failed = failed;
                    run.done = true;
                });
        AppHarness.idleUntil(() -> run.done);
        AppHarness.idleUntilSyncStopped();
        return run;
    }

    @Test
    public void startSyncsTheInitListAndOpensTheNavigationBar() throws Exception {
        box();
        // An app installed before start that the box does not offer.
        FileUtils.writeFile("Package: old-app\nVersion: 1\n", mkdirs(AppHarness.root() + "/apps/old-app") + "/control");
        web = AppHarness.start(AppHarness.url(box));
        // Waiting for the navigation bar in the WebView lets the start-up sync finish first.
        AppHarness.idleUntil(() -> AppHarness.lastUrl().contains(NAV));

        File apps = new File(AppHarness.root(), "apps");
        assertTrue(new File(apps, "webapp-guide/css/style.css").exists());
        // The control file is copied exactly as the box serves it.
        assertEquals("Package: webapp-guide\nVersion: 5\nInstalled-Size: 1\n", FileUtils.readFile(apps + "/webapp-guide/control"));
        // Not installed at start-up, though the index sync in another test does install it.
        assertFalse(new File(apps, "media-entrance").exists());
        assertTrue("an init list cleans nothing out", new File(apps, "old-app/control").exists());
        assertTrue(get(AppHarness.lastUrl()).contains("<h1>Exhibition</h1>"));

        // The progress server on port 42143 gives the share of apps done as a two-decimal
        // percentage. Its page links to that value with the placeholder replaced.
        assertEquals("100.00", get("http://localhost:42143/percent"));
        String page = get("http://localhost:42143/");
        assertTrue(page.contains("id=\"progress_apps\"") && page.contains("http://localhost:42143/percent"));
        assertFalse(page.contains("<!--PROGESS_APPS-->"));
    }

    @Test
    public void withoutInitListTheIndexIsSyncedAndOldAppsRemoved() throws Exception {
        // Without datasource.cfg the whole index is synced, and apps not in it are deleted.
        new File(box(), "cache/datasource.cfg").delete();
        File local = tmp.newFolder();
        FileUtils.writeFile("Package: old-app\nVersion: 1\n", mkdirs(local + "/apps/old-app") + "/control");
        Run run = sync(local, null);

        assertEquals("[webapp-navigation-bar, webapp-guide, media-entrance]", run.succeeded.toString());
        assertTrue(new File(local, "apps/media-entrance/2048").exists());
        // Of the two thumb folders, only 2048 is kept.
        assertFalse("a media package keeps its big thumb only", new File(local, "apps/media-entrance/512").exists());
        // Removal can lag behind completion, so the test waits for it.
        AppHarness.idleUntil(() -> !new File(local, "apps/old-app").exists());
        // The third report is the last of three apps, with no error.
        assertEquals("3/3 null", run.progress.get(2));
    }

    @Test
    public void syncFromThePageReportsProgressAndListsTheApps() throws Exception {
        box();
        web = AppHarness.start(AppHarness.url(box));
        AppHarness.idleUntil(() -> AppHarness.lastUrl().contains(NAV));
        AppHarness.idleUntilSyncStopped();

        assertEquals(true, AppHarness.call(web, "nativeAppStartOfflineAppSync", "webapp-navigation-bar\nmedia-entrance\n"));
        AppHarness.idleUntil(() -> RecordingWebView.urls.contains("javascript:nativeOnAppOfflineAppSyncProgress(2,2,null)"));
        assertTrue(RecordingWebView.urls.contains("javascript:nativeOnAppOfflineAppSyncProgress(1,2,null)"));
        AppHarness.idleUntil(() -> !AppHarness.call(web, "nativeAppGetOfflineApps").toString().contains("webapp-guide"));
        String apps = (String) AppHarness.call(web, "nativeAppGetOfflineApps");
        assertTrue(apps, apps.contains("webapp-navigation-bar\n") && apps.contains("media-entrance\n"));
        String versions = (String) AppHarness.call(web, "nativeAppGetOfflineAppsWithVersion");
        assertTrue(versions, versions.contains("{\"name\":\"media-entrance\",\"version\":2}"));
        assertTrue(versions, versions.contains("{\"name\":\"webapp-navigation-bar\",\"version\":3}"));
    }

    @Test
    public void onlyAChangedVersionIsDownloadedAgain() throws Exception {
        File dir = box();
        File local = tmp.newFolder();
        String index = "webapp-navigation-bar\nwebapp-guide\n";
        sync(local, index);

        // Requests logged by the box server are cleared so that only the second run's requests
        // count. With unchanged versions, no index.html is fetched.
        AppHarness.requests.clear();
        sync(local, index);
        assertFalse(AppHarness.requests.toString(), AppHarness.requests.toString().contains("index.html"));

        // Raising the box version to 6 makes only webapp-guide download again, and both apps still
        // count as succeeded.
        FileUtils.writeFile("Package: webapp-guide\nVersion: 6\nInstalled-Size: 1\n", dir + "/apps/webapp-guide/control");
        AppHarness.requests.clear();
        Run run = sync(local, index);
        assertTrue(AppHarness.requests.contains("/apps/webapp-guide/index.html"));
        assertFalse(AppHarness.requests.contains("/apps/webapp-navigation-bar/index.html"));
        assertEquals("[webapp-navigation-bar, webapp-guide]", run.succeeded.toString());
        assertTrue(FileUtils.readFile(local + "/apps/webapp-guide/control").contains("Version: 6"));
    }

    @Test
    public void refusesAForeignExhibitionAndAPaidOneWithoutToken() throws Exception {
        File dir = box();
        // The first field is a key that does not match, so the run aborts at 0/0 and the
        // completion gets no failed list.
        FileUtils.writeFile("other-key,,,,,,,,,,,,,,,,false\n", dir + "/cache/beacons");
        Run run = sync(tmp.newFolder(), null);
        assertNull(run.failed);
        assertEquals("[0/0 exhibition key MISMATCH, aborting!]", run.progress.toString());

        // An empty key with the 17th field true marks a paid exhibition; without a token the run
        // aborts too.
        FileUtils.writeFile(",,,,,,,,,,,,,,,,true\n", dir + "/cache/beacons");
        run = sync(tmp.newFolder(), null);
        assertNull(run.failed);
        assertEquals("[0/0 exhibition has payment, but could not get token from server!]", run.progress.toString());
    }

    @Test
    public void badNamesAndMissingFilesFailTheirApp() throws Exception {
        File dir = box();
        // A sums line whose path climbs out of the app fails the navigation bar. A deleted
        // style.css fails webapp-guide. ../x is refused by its name alone.
        FileUtils.writeFile("d41d8cd98f00b204e9800998ecf8427e  ./...//...//evil\n", dir + "/apps/webapp-navigation-bar/md5sums");
        new File(dir, "apps/webapp-guide/css/style.css").delete();
        File local = tmp.newFolder();
        Run run = sync(local, "../x\nwebapp-navigation-bar\nwebapp-guide\nmedia-entrance\n");

        assertEquals("[../x, webapp-navigation-bar, webapp-guide]", run.failed.toString());
        assertEquals("[media-entrance]", run.succeeded.toString());
        assertEquals("1/4 invalid app name: ../x", run.progress.get(0));
        // A failed app leaves no folder, and nothing is written beside the local folder.
        assertFalse(new File(local, "apps/webapp-guide").exists());
        assertFalse(new File(local.getParentFile(), "evil").exists());
        // One of four apps succeeded, so 1 / 4 gives 25.00.
        assertEquals("failed apps add nothing to the percentage", "25.00", get("http://localhost:42143/percent"));
    }

    @Test
    public void aControlWithoutVersionIsInstalledAndASumsLineWithoutNameFailsItsApp() throws Exception {
        File dir = box();
        // A control with an empty Version line is still installed, while an added sums line with
        // no file name fails its app.
        FileUtils.writeFile("Package: webapp-guide\nVersion:", dir + "/apps/webapp-guide/control");
        String sums = dir + "/apps/webapp-navigation-bar/md5sums";
        FileUtils.writeFile(FileUtils.readFile(sums) + "junk\n", sums);
        File local = tmp.newFolder();
        Run run = sync(local, "webapp-navigation-bar\nwebapp-guide\n");
        assertEquals("[webapp-navigation-bar]", run.failed.toString());
        assertTrue(new File(local, "apps/webapp-guide/index.html").exists());
        // writeFile reports a failed write as false.
        assertFalse("a full disk is a failed write", FileUtils.writeFile("Version: 1", "/dev/full"));
    }

    @Test
    public void aSecondSyncWhileOneRunsIsRefused() throws Exception {
        box();
        List<String> refusal = new ArrayList<>();
        // The first run starts with no listeners and keeps running. The second gets only an error
        // report and returns, and stop() ends the first.
        AppSyncer.getInstance().startSync(RuntimeEnvironment.getApplication(), AppHarness.url(box), tmp.newFolder().getPath(), null, null, null);
        AppSyncer.getInstance().startSync(RuntimeEnvironment.getApplication(), AppHarness.url(box), tmp.newFolder().getPath(), null,
                (done, total, error) -> refusal.add(error.getMessage()), null);
        assertEquals("[already running, returning now]", refusal.toString());
        AppSyncer.getInstance().stop();
    }

    @Test
    public void aFailedAppAtStartShowsTheDownloadError() throws Exception {
        // A missing index.html fails the navigation bar during the start-up sync, which leads to
        // the download_error dialog.
        new File(box(), "apps/webapp-navigation-bar/index.html").delete();
        web = AppHarness.start(AppHarness.url(box));
        AppHarness.idleUntil(this::downloadErrorShown);
    }

    @Test
    public void aRefusedFirstSyncTriesTheCloudBeforeTheDownloadError() throws Exception {
        // A mismatched key refuses the first sync. The activity then switches its base URL to the
        // cloud one before the download error appears.
        FileUtils.writeFile("other-key\n", box() + "/cache/beacons");
        web = AppHarness.start(AppHarness.url(box));
        AppHarness.idleUntil(this::downloadErrorShown);
        assertTrue(baseUrl().startsWith("http://cms."));
    }

    /**
     * True once the latest dialog's message is the download_error text.
     */
    private boolean downloadErrorShown() {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && web.get().getString(R.string.download_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void awayFromTheExhibitWlanTheDialogOffersTheCloud() throws Exception {
        box();
        // On another network, the launched activity shows the wifi dialog.
        AppHarness.joinWifi("Elsewhere");
        web = AppHarness.launch(AppHarness.url(box));
        String title = web.get().getString(R.string.wifi_title);
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the box URL and brings up a second dialog, whose positive
        // button switches the base URL to the cloud one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(AppHarness.url(box), baseUrl());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(() -> baseUrl().startsWith("http://cms."));
    }

    @Test
    public void aStoppedWifiWaitEndsSoTheNextStartWaitsAgain() throws Exception {
        box();
        AppHarness.joinWifi("Elsewhere");
        web = AppHarness.launch(AppHarness.url(box));
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Stopping and restarting the activity dismisses the first dialog, and the next start
        // shows a new one.
        web.pause().stop().restart().resume();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(first.isShowing());
    }

    /**
     * Reads the activity's baseUrl field by reflection.
     */
    private String baseUrl() throws Exception {
        Field field = WebActivity.class.getDeclaredField("baseUrl");
        field.setAccessible(true);
        return (String) field.get(web.get());
    }

    /**
     * Creates the folder with its parents and returns the same path, so it can be used inside a
     * string concatenation.
     */
    private static String mkdirs(String dir) {
        new File(dir).mkdirs();
        return dir;
    }
}
