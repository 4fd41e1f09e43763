/*
 * Runs HTTP(S) GET requests on an executor and delivers bodies, progress and completion by posting
 * to the caller's Handler. Each request method captures the current generation number, and both
 * submit() and answer() compare it again later. A cancel() therefore drops queued work and
 * undelivered callbacks, but it does not stop a copy already running. Every connection is made in
 * open(): it sets timeouts, the keystore-based SSL factory when one loaded, and any matching Basic
 * authorization header. Because of that, setCredentials() affects only requests opened after it.
 * The JSON fetch is layered on top of the string fetch.
 */
package lib.net.download;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Fetches texts and files over HTTP(S) on background threads and answers on a given Handler.
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader";

    /**
     * This is a single thread for the serial mode, otherwise a cached pool.
     */
    private final ExecutorService executor;
    /**
     * Maps a prefix of the URL text after "//" to a complete Authorization header value. open()
     * reads it on worker threads.
     */
    private final Map<String, String> credentials = new HashMap<>();
    /**
     * Bumped by cancel(); work and answers of an older generation are dropped.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Stays null unless the keystore constructor succeeded; while null, https uses the platform's
     * default trust.
     */
    private SSLSocketFactory sslSocketFactory;

    public FileDownloader() {
        this(false);
    }

    /**
     * @param serial run the requests one at a time, in the order they were given
     */
    public FileDownloader(boolean serial) {
        // A single-thread executor runs tasks in FIFO order. A cached pool starts each task on any
        // free or new thread, so completion order is not kept.
        executor = serial ? Executors.newSingleThreadExecutor() : Executors.newCachedThreadPool();
    }

    /**
     * Trusts the certificates of the given raw keystore resource for https.
     */
    public FileDownloader(Context context, int rawKeystore, String password, boolean serial) {
        this(serial);
        // On any failure, including a null password, the error is only logged and sslSocketFactory
        // stays null. Requests still work, with default trust.
        try (InputStream in = context.getResources().openRawResource(rawKeystore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, "could not load keystore: " + e);
        }
    }

    /**
     * Later requests to this host (and optional port and path) carry HTTP Basic authorization.
     */
    public void setCredentials(String host, String user, String password) {
        // open() matches the key by prefix, so "box.local" also applies to "box.local:8080/x".
        // Calling again with the same host replaces the earlier value.
        credentials.put(host, "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
    }

    /**
     * Percent-encodes each segment of a relative path and keeps the slashes.
     */
    public static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        // A limit of -1 keeps trailing empty segments, so "a/b/" comes back as "a/b/" rather than
        // "a/b".
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            try {
                // URLEncoder does form encoding and turns a space into '+'. A literal '+' is
                // already encoded as %2B, so this replace only touches spaces: "my file.pdf"
                // becomes "my%20file.pdf".
                sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required of every Java platform, so this cannot happen.
                throw new AssertionError(e);
            }
        }
        return sb.toString();
    }

    public void fetch(final Handler handler, final String url, final StringCallback callback) {
        // The generation is taken when fetch is called, not when the task runs. A cancel() in
        // between therefore drops the request.
        final int gen = generation.get();
        submit(gen, new Runnable() {
            @Override
            public void run() {
                // This is null for a non-2xx status or any IOException. The callback still gets an
                // answer, with null.
                byte[] body = get(url);
                final String result = body == null ? null : new String(body);
                answer(gen, handler, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public void fetch(final Handler handler, final String url, final JsonCallback callback) {
        fetch(handler, url, new StringCallback() {
            @Override
            public void onResult(String result) {
                // Parsing a null or non-object body throws; the exception is swallowed, so the
                // callback gets null. This runs on the handler's thread and keeps the generation
                // check of the wrapped string fetch.
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (Exception e) {
                    Log.d(TAG, url + " gave no JSON object");
                }
                callback.onResult(json);
            }
        });
    }

    /**
     * Saves url to path, making its folders; the listener gets the path, or null on failure.
     */
    public void downloadFile(final Handler handler, final String url, final String path, final ProgressCallback progress, final DownloadListener listener) {
        // The captured generation gates the start of the task, every progress post and the final
        // answer.
        final int gen = generation.get();
        submit(gen, new Runnable() {
            @Override
            public void run() {
                String result = null;
                HttpURLConnection connection = null;
                try {
                    connection = open(url);
                    // Integer division accepts 200 to 299 only: for 304, 304/100 is 3. Any other
                    // status writes nothing, and the listener gets null.
                    if (connection.getResponseCode() / 100 == 2) {
                        // This is an int from the connection: -1 when the server sends no length,
                        // and passed as is to every progress call.
                        final long fileSize = connection.getContentLength();
                        new File(path).getParentFile().mkdirs();
                        // The file is only created after a 2xx status. Both streams are closed
                        // before result is set.
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                            byte[] buffer = new byte[8192];
                            long total = 0;
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                total += read;
                                if (progress != null) {
                                    // These are final copies for the posted Runnable, since read
                                    // and total change on the next loop turn.
                                    final long chunk = read;
                                    final long soFar = total;
                                    // One post goes out per buffer read. After cancel() these
                                    // posts are dropped, but the loop keeps reading to the end.
                                    answer(gen, handler, new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.onProgress(chunk, fileSize, soFar);
                                        }
                                    });
                                }
                            }
                        }
                        result = path;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "downloading " + url + " failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // This is a final copy for the posted Runnable.
                final String finished = result;
                answer(gen, handler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(finished);
                    }
                });
            }
        });
    }

    /**
     * Requests not yet started, and answers not yet given, are dropped.
     */
    public void cancel() {
        // Requests made after this capture the new value and run normally.
        generation.incrementAndGet();
    }

    public void shutdown() {
        // This interrupts running tasks and discards queued ones. A later request makes execute()
        // throw RejectedExecutionException.
        executor.shutdownNow();
    }

    /**
     * Runs the task unless cancel() came after the request of generation gen.
     */
    private void submit(final int gen, final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check happens when the worker picks the task up, so queued tasks of an older
                // generation never start.
                if (gen == generation.get()) {
                    task.run();
                }
            }
        });
    }

    /**
     * Posts an answer that is dropped if cancel() came after the request of generation gen.
     */
    private void answer(final int gen, Handler handler, final Runnable callback) {
        // The check runs on the handler's thread. If cancel() is called there before the post
        // runs, the callback is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation.get()) {
                    callback.run();
                }
            }
        });
    }

    private byte[] get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // This accepts 200 to 299 only, as in downloadFile.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copyStream(in, out);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.d(TAG, "fetching " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // This allows 15 seconds to connect and 30 seconds between reads. Exceeding either throws
        // an IOException, which callers turn into null.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // The keystore factory is only applied to https connections; plain http ignores it.
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        String hostPart = url.substring(url.indexOf("//") + 2);
        for (Map.Entry<String, String> entry : credentials.entrySet()) {
            // Every matching prefix sets the header. When several match, the last one in HashMap
            // order wins, and that order is unspecified.
            if (hostPart.startsWith(entry.getKey())) {
                connection.setRequestProperty("Authorization", entry.getValue());
            }
        }
        return connection;
    }
}
