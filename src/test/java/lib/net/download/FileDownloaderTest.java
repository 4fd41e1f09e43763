/*
 * Tests a downloader against a local NanoHTTPD server, with answers delivered through a
 * main-looper Handler and collected into one shared answers list. Each test queues requests, waits
 * until the list reaches the expected size, then checks order, contents and files on disk. A fresh
 * server is started before each test and stopped after it.
 */
package lib.net.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.solvoza.shoutrboxxapp.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.FileUtils;
import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Listeners and callbacks are given this Handler, so their answers land on Robolectric's main
     * looper and appear only once that looper is idled.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object> answers = new ArrayList<>();
    private NanoHTTPD server;
    private String url;

    /** Serves /big (slowly), /small, /auth (echoes Authorization) and 404 for the rest. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; the url is built from getListeningPort only
        // after start.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                switch (session.getUri()) {
                    case "/big":
                        try {
                            // The delay keeps /big in flight long enough for the ordering and
                            // cancel tests to mean something.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag rather than swallowing it.
                            Thread.currentThread().interrupt();
                        }
                        char[] big = new char[20000];
                        Arrays.fill(big, 'b');
                        return newFixedLengthResponse(new String(big));
                    case "/sub dir/small":
                        return newFixedLengthResponse("small");
                    case "/auth":
                        // A missing header becomes the string "null" through String.valueOf, which
                        // the credentials test relies on.
                        return newFixedLengthResponse(String.valueOf(session.getHeaders().get("authorization")));
                    default:
                        // The 404 body is valid JSON, so a null answer shows that the status, not
                        // the body, causes the failure.
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "{}");
                }
            }
        };
        server.start();
        url = "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DownloadListener record() {
        // Stores the path each download reports, which is null when it fails.
        return path -> answers.add(path);
    }

    @Test
    public void serialDownloadsFinishInOrderWithProgress() throws Exception {
        FileDownloader downloader = new FileDownloader(true);
        long[] progress = new long[3];
        String big = tmp.getRoot() + "/a/big";
        String small = tmp.getRoot() + "/b/small";
        // Although /big is the slower response, the expected order is big then small, so the true
        // flag must make downloads run one at a time. The reads must add up to 20000, and the last
        // size and soFar must both equal 20000.
        downloader.downloadFile(main, url + "big", big, (read, size, soFar) -> {
            progress[0] += read;
            progress[1] = size;
            progress[2] = soFar;
        }, record());
        // encodePath must escape the space so that the server sees "/sub dir/small".
        downloader.downloadFile(main, url + FileDownloader.encodePath("sub dir/small"), small, null, record());
        AppHarness.idleUntil(() -> answers.size() == 2);
        assertEquals(Arrays.asList(big, small), answers);
        assertEquals(Arrays.asList(20000L, 20000L, 20000L), Arrays.asList(progress[0], progress[1], progress[2]));
        assertEquals("small\n", FileUtils.readFile(small));
        downloader.shutdown();
    }

    @Test
    public void failuresAnswerNull() throws Exception {
        FileDownloader downloader = new FileDownloader();
        downloader.downloadFile(main, url + "missing", tmp.getRoot() + "/missing", null, record());
        // Port 9 is expected to refuse the connection.
        downloader.downloadFile(main, "http://127.0.0.1:9/refused", tmp.getRoot() + "/refused", null, record());
        downloader.fetch(main, url + "missing", (StringCallback) answers::add);
        // The body "small" is not JSON, so the JSON callback answers null.
        downloader.fetch(main, url + "sub%20dir/small", (JsonCallback) answers::add);
        AppHarness.idleUntil(() -> answers.size() == 4);
        assertEquals(Arrays.asList(null, null, null, null), answers);
        assertFalse(new File(tmp.getRoot(), "missing").exists());
    }

    @Test
    public void cancelDropsWhatHasNotAnsweredAndLaterRequestsWork() throws Exception {
        FileDownloader downloader = new FileDownloader(true);
        downloader.downloadFile(main, url + "big", tmp.getRoot() + "/1", null, record());
        downloader.downloadFile(main, url + "big", tmp.getRoot() + "/2", null, record());
        downloader.cancel();
        downloader.fetch(main, url + "sub%20dir/small", (StringCallback) answers::add);
        AppHarness.idleUntil(() -> answers.size() == 1);
        // Waits past the server's 300 ms delay so any late /big answer would already be posted,
        // then idles the looper to deliver it before asserting.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("small"), answers);
        assertFalse(new File(tmp.getRoot(), "2").exists());
    }

    @Test
    public void credentialsGoOnlyToTheirHost() throws Exception {
        FileDownloader downloader = new FileDownloader();
        // The credentials are tied to this exact host:port string.
        downloader.setCredentials("127.0.0.1:" + server.getListeningPort(), "pay", "secret");
        downloader.fetch(main, url + "auth", (StringCallback) answers::add);
        AppHarness.idleUntil(() -> answers.size() == 1);
        // This reaches the same server under a different host name, so no Authorization header
        // should be sent.
        downloader.fetch(main, url.replace("127.0.0.1", "localhost") + "auth", (StringCallback) answers::add);
        AppHarness.idleUntil(() -> answers.size() == 2);
        assertEquals(Arrays.asList("Basic cGF5OnNlY3JldA==", "null"), answers);
    }
}
