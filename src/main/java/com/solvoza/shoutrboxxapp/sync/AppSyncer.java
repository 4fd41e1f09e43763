/*
 * Downloads a list of apps from a sync server into a local folder and reports progress to
 * listeners and through a small HTTP page on localhost. One shared instance, made by getInstance,
 * owns a NanoHTTPD progress server. startSync chains its steps through fetch callbacks: beacons
 * first, then the datasource config, then the remote appindex if it is needed. syncIndex then
 * downloads the apps one at a time and records a percentage for each app in progressByApp, which
 * the progress server reads to compute the overall percentage. Runs end by calling stop(), which
 * quits the worker thread and clears the running flag so the next startSync can proceed.
 */
package com.solvoza.shoutrboxxapp.sync;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.solvoza.shoutrboxxapp.mps.R;

import app.util.FileUtils;

import fi.iki.elonen.NanoHTTPD;

import lib.net.download.FileDownloader;
import lib.net.download.JsonCallback;
import lib.net.download.StringCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as a singleton so the progress server on its fixed port is started once; most run state is
 * rebuilt at the start of each startSync.
 */
public class AppSyncer {
	private static final String TAG = "AppSyncer";

    private ProgressServer server;
    /**
     * Last failure of the current run. It is cleared when startSync begins, set by whichever step
     * aborts, and read by posted callbacks.
     */
    Error error;
    Handler mainHandler;
    Handler workerHandler;
    /**
     * Maps each app name to its download percent (0 to 100), to 100 once done, or to -1 when the
     * app failed or was rejected; insertion-ordered and read by the progress server.
     */
    HashMap<String, Integer> progressByApp;
    /**
     * Token from the payment endpoint, passed to every app download; it is set only when the
     * beacon line marks the exhibition as paid.
     */
    String secret;
    /**
     * Number of entries in the index being synced. It is the total for listener progress and the
     * denominator of the server's percentage, which stays 0 while appCount is 0.
     */
    int appCount = 0;
    private long startTime;


    private static AppSyncer instance = null;
    FileDownloader fetcher;

    private AppSyncer() {}

    /**
     * Synchronized so two threads cannot both create the instance and start two servers on the
     * same port. A failed server start is only printed; the instance is still cached, so later
     * calls do not retry the start.
     */
    public static synchronized AppSyncer getInstance() {
        if(instance == null) {
            instance = new AppSyncer();
            // ProgressServer is an inner class, so it is created through the instance to reach
            // progressByApp, appCount and error.
            instance.server = instance.new ProgressServer();
            try {
                instance.server.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Guards against overlapping runs; it is set in startSync and cleared only by stop().
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private HandlerThread syncThread;
    /**
     * Starts a run and returns at once with the progress page URL, or returns null if a run is
     * already going. A caller-supplied appindex replaces any index from the server. progress and
     * completion may be null.
     */
    @SuppressWarnings("deprecation")
    public String startSync(final Context ctx, final String serverUrl, final String localDir, final String appindex, final ProgressListener progress, final CompletionListener completion) {
        // The busy case calls both listeners directly on the caller's thread, not through
        // mainHandler, and completion gets null lists as on every failure.
        if(running.get()) {
            Log.d(TAG, "already running, returning now");
            if(progress != null) {
                progress.onProgress(0, 0, new Error("already running, returning now"));
            }
            if(completion != null) {
                completion.onResult(null, null);
            }
            return null;
        }
        running.set(true);

        // Read by stop() to log how long the run took.
        startTime = System.currentTimeMillis();
        error = null;

        Log.d(TAG, "run, connecting to "+serverUrl);

        String version = "unavailable";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (Exception e) {
            // don't be crucial because of a missing version number
        }

        // A fresh downloader, handlers and worker thread are built for each run; any earlier run's
        // thread was already quit by stop(), because running is only cleared there.
        fetcher = new FileDownloader(ctx, R.raw.keystore, "CHANGE_ME", true);
        mainHandler = new Handler(Looper.getMainLooper());
        syncThread = new HandlerThread("AppSyncer");
        syncThread.start();
        workerHandler = new Handler(syncThread.getLooper());
        // Replaced on each run so the progress page starts from an empty map.
        progressByApp = new LinkedHashMap<>();

        final String beaconUrl = serverUrl + "/cache/beacons";
        fetcher.fetch(workerHandler, beaconUrl, new StringCallback() {
            @Override
            public void onResult(String result) {
                if(result != null) {
                    BufferedReader br = new BufferedReader(new StringReader(result));
                    try {
                        // Only the first line is inspected, as comma-separated fields. A null line
                        // throws into the catch below, which only prints, so the run continues and
                        // the file is still written.
                        String firstLine = br.readLine();
                        String[] ids = firstLine.split(",");
                        String exhibitionKey = ids.length > 0 ? ids[0] : "";
                        if (!exhibitionKey.equals("")) {
                            error = new Error("exhibition key MISMATCH, aborting!");
                            Log.d(TAG, error.getMessage());
                            if(progress != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.onProgress(0, 0, error);
                                    }
                                });
                            }
                            if(completion != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        completion.onResult(null, null);
                                    }
                                });
                            }
                            // Listener calls are posted to the main thread, and stop() frees the
                            // running flag for the next attempt.
                            stop();
                            return;
                        } else {
                            Log.d(TAG, "exhibition key match");
                        }

                        // A line with no field at index 16 counts as not paid.
                        String paid =ids.length > 16 ? ids[16] : "";
                        if (paid.equals("true")) {
                            Log.d(TAG, "exhibition has payment!");
                            String bluetoothName = "";
                            try {
                                // getDefaultAdapter returns null on devices without Bluetooth; the
                                // resulting exception is swallowed and the name stays empty.
                                bluetoothName = BluetoothAdapter.getDefaultAdapter().getName();
                            } catch (Exception bte) {
                            }
                            // Starts with zero permits, so the acquire below blocks this thread
                            // until the token callback releases it, whether or not a secret was
                            // found.
                            final Semaphore semaphore = new Semaphore(0);
                            final AtomicBoolean tokenFailed = new AtomicBoolean(false);

                            final String paymentAccessUrl = "https://my.portal.example/payment/loaner/" + bluetoothName + "/undefined";
                            fetcher.fetch(mainHandler, paymentAccessUrl, new JsonCallback() {
                                @Override
                                public void onResult(JSONObject result) {
                                    try {
                                        // A null result, or one without a secret string, throws
                                        // here and marks the token as failed.
                                        secret = result.getString("secret");
                                    } catch (Exception e) {
                                        tokenFailed.set(true);
                                    }
                                    semaphore.release();
                                }
                            });
                            // wait on this worker thread until the token request has answered
                            semaphore.acquire();

                            if(tokenFailed.get()) {
                                error = new Error("exhibition has payment, but could not get token from server!");
                                Log.e(TAG, error.getMessage());

                                if (progress != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.onProgress(0, 0, error);
                                        }
                                    });
                                }
                                if (completion != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            completion.onResult(null, null);
                                        }
                                    });
                                }
                                stop();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached after a successful parse or after any parsing exception; the raw
                    // beacon text is stored unchanged.
                    FileUtils.writeFile(result, localDir+"/cache/beacons");
                }

                // The second step runs even when the beacon fetch returned null.
                final String datasourceUrl = serverUrl + "/cache/datasource.cfg";
                fetcher.fetch(workerHandler, datasourceUrl, new JsonCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        if (result != null) {
                            FileUtils.writeFile(result.toString(), localDir+"/cache/datasource.cfg");
                            // Without a caller-supplied index, the offlineAppProviderInit array is
                            // joined into newline-separated names and synced as an init index,
                            // which skips cleanup; for example, ["a","b"] becomes the lines a and
                            // b.
                            if (appindex == null) {
                                try {
                                    JSONArray initList = result.getJSONArray("offlineAppProviderInit");
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < initList.length(); i++) {
                                        sb.append(initList.getString(i)).append("\n");
                                    }
                                    syncIndex(sb.toString(), true, serverUrl, localDir, progress, completion);
                                    return;
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // A caller-supplied index takes precedence over both server sources and is
                        // synced as a full index, so local apps not listed in it are removed.
                        if(appindex != null) {
                            syncIndex(appindex, false, serverUrl, localDir, progress, completion);
                            return;
                        }
                        Log.d(TAG, "datasource config missing or no init list in there, falling back to appindex");
                        final String appindexUrl = serverUrl + "/cache/appindex";
                        fetcher.fetch(workerHandler, appindexUrl, new StringCallback() {
                            @Override
                            public void onResult(String appindex) {
                                // This parameter shadows the outer appindex, which is known to be
                                // null here.
                                if (appindex == null) {
                                    error = new Error("no remote appindex!");
                                    if(progress != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.onProgress(0, 0, error);
                                            }
                                        });
                                    }
                                    if(completion != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                completion.onResult(null, null);
                                            }
                                        });
                                    }
                                    stop();
                                    return;
                                }
                                syncIndex(appindex, false, serverUrl, localDir, progress, completion);
                            }
                        });
                    }
                });
            }
        });

        try {
            // The asset is copied into the app's files folder on every run; a copy failure is
            // ignored, and whatever file is already there is read.
            FileUtils.copyAssetToInternal(ctx, "waiting.html");
        } catch (IOException e) {

        }
        String page = FileUtils.readFile(ctx.getFilesDir() + "/waiting.html");
        server.setPage(page);
        // Returns while the sync continues in the background; callers open this URL to watch
        // progress.
        return server.getBaseUrl();
    }

    /**
     * Builds a JSON array with one entry per app folder under path/apps that has a control file,
     * taken from its Package: and Version: lines; for example, Package: foo and Version: 12 give
     * name foo and version 12. Returns an empty array when the apps folder cannot be listed.
     */
    public String getAppsJson(String path) {
        JSONArray remoteList = new JSONArray();
        File ad = new File(path+"/apps/");
        File[] apps = ad.listFiles();
        if(apps == null) {
            return remoteList.toString();
        }
        for(File app : apps) {
            if (app.isDirectory()) {
                for (File c : app.listFiles()) {
                    if (c.getName().equals("control")) {
                        String control = FileUtils.readFile(c.getAbsolutePath());
                        // Lines are split on the platform line separator, and the last matching
                        // Package: or Version: line wins.
                        String[] lines = control.split(System.getProperty("line.separator"));
                        String name = null;
                        String version = null;
                        for (String line : lines) {
                            if (line.startsWith("Package:")) {
                                name = line.replace("Package:", "").trim();
                            }
                            if (line.startsWith("Version:")) {
                                version = line.replace("Version:", "").trim();
                            }
                        }
                        JSONObject remoteApp = new JSONObject();
                        try {
                            remoteApp.put("name", name);
                            // A missing or non-numeric Version line leaves the entry without a
                            // version.
                            remoteApp.put("version", Long.parseLong(version));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                        remoteList.put(remoteApp);
                        // Only the first control file found in a folder is used.
                        break;
                    }
                }
            }
        }
        return remoteList.toString();
    }

    /**
     * quit() stops the worker looper, and interrupt() makes a semaphore.acquire blocked on that
     * thread throw, which syncIndex treats as a stop. running is cleared in finally so the syncer
     * is ready again even if this fails; false means quit or interrupt threw, as when no run has
     * started and syncThread is null.
     */
    public boolean stop() {
        boolean ok = true;
        try {
            syncThread.quit();
            syncThread.interrupt();
        } catch(Exception ex) {
            ok = false;
        } finally {
            Log.d(TAG, "stop, run took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
            running.set(false);
        }
        return ok;
    }

    /**
     * Receives the names of apps that synced and that failed; both are null when the run ends
     * before or during index parsing.
     */
    public interface CompletionListener {
        void onResult(ArrayList<String> succeeded, ArrayList<String> failed);
    }
    /**
     * Called with the count of completed apps, the total appCount, and an error that is null on
     * success.
     */
    public interface ProgressListener {
        void onProgress(int finished, int remaining, Error error);
    }
    /**
     * Parses the index, downloads each listed app in order, then for a full index removes local
     * apps the index no longer lists, and finally posts both lists to completion. It blocks its
     * thread until each download's result listener reports.
     */
    private void syncIndex(String appindex, boolean isInit, final String serverUrl, final String localDir, final ProgressListener progress, final CompletionListener completion) {
        Log.d(TAG, (isInit ? "init":"full")+" appindex: '" + appindex + "'");
        JSONArray appList = null;
        try {
            // Any text that is not a JSON array is read as one name per line with version -1; for
            // example, a, a blank line and b give a and b, because runs of newlines split as one.
            appList = new JSONArray(appindex);
            Log.d(TAG, "appindex DOES contain versions");
        } catch (JSONException e) {
            Log.d(TAG, "appindex does NOT contain versions");
            String[] apps = appindex.split("\\n+");
            appList = new JSONArray();
            for (String app : apps) {
                if (!app.isEmpty()) {
                    JSONObject remoteApp = new JSONObject();
                    try {
                        remoteApp.put("name", app);
                        remoteApp.put("version", -1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    appList.put(remoteApp);
                }
            }
        }
        // Set before the loop so progress reports and the server percentage use the full count
        // from the first app on.
        appCount = appList.length();
        final ArrayList<String> failedApps = new ArrayList<>();
        final ArrayList<String> succeededApps = new ArrayList<>();
        final AppDownloader appDownloader = new AppDownloader();

        final AtomicInteger completedCount = new AtomicInteger(0);
        // One permit is released per finished app; acquiring after each start keeps downloads
        // strictly sequential.
        Semaphore semaphore = new Semaphore(0);
        for (int i = 0; i < appList.length(); i++) {
            // Checked before each app so stop() from another thread ends the loop between
            // downloads.
            if (syncThread.isInterrupted()) {
                Log.d(TAG, "got interrupt in loop!");
                stop();
                return;
            }
            final String name;
            final long  version;
            try {
                name = appList.getJSONObject(i).getString("name");
                version = appList.getJSONObject(i).getLong("version");
            } catch (JSONException e) {
                if (completion != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            completion.onResult(null, null);
                        }
                    });
                }
                stop();
                return;
            }
            Log.v(TAG, "checking " + name);

            // Rejects names that resolve outside localDir/apps, such as ../x, and counts them as
            // both failed and completed so the totals still reach appCount.
            if (!isInsideDir(localDir + "/apps", name)) {
                Log.v(TAG, "skipping " + name + ", path is outside of the apps folder");
                failedApps.add(name);
                progressByApp.put(name, -1);
                completedCount.incrementAndGet();
                if(progress != null) {
                    final Error nameError = new Error("invalid app name: " + name);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.onProgress(completedCount.get(), appCount, nameError);
                        }
                    });
                }
                continue;
            }

            appDownloader.start(serverUrl, secret, mainHandler, localDir + "/apps", name, version, new AppDownloader.ProgressListener() {
                @Override
                public void onProgress(long current, long max) {
                    // Raising max to current keeps the result at or below 100. For example,
                    // current 50 and max 200 give 25. With both at 0 the division gives NaN, which
                    // the int cast turns into 0.
                    long safeMax = current > max ? current : max;
                    progressByApp.put(name, (int)((100.0f/safeMax)*current));
                }
            }, new AppDownloader.ResultListener() {
                @Override
				public void onResult(boolean wasUpdate, Error error) {
				    if(error != null) {
						Log.v(TAG, "downloading " + name + " failed: " + error.toString());
						// Both lists are filled by this listener and read by completion only after
						// the loop has finished.
						failedApps.add(name);
						progressByApp.put(name, -1);
					} else {
						if(wasUpdate) {
						    Log.v(TAG, name + " download succeeded");
                        } else {
						    Log.v(TAG, name + " was up to date");
                        }
						succeededApps.add(name);
						progressByApp.put(name, 100);
					}
                    completedCount.incrementAndGet();
                    if(progress != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.onProgress(completedCount.get(), appCount, error);
                            }
                        });
                    }
                    Log.v(TAG, "done with " + name);
                    // Releasing after the counters and the report lets the loop start the next
                    // app.
                    semaphore.release();
                }
            });
            Log.v(TAG, "waiting on " + name);
            try {
                // An interrupt from stop() while waiting ends the run; completion is not called on
                // this path.
                semaphore.acquire();
            } catch (InterruptedException e) {
                Log.d(TAG, "got interrupt while waiting!");
                stop();
                return;
            }
        }
        // Reached only when every entry was processed.
        appDownloader.stop();

        // Only a full index removes apps; an init index from datasource.cfg leaves extra local
        // apps in place.
        if (!isInit) {
            Log.v(TAG, "cleaning out phase");

            String localList = findInstalledApps(localDir);
            String[] localListSplit = localList.split("\\n+");
            ArrayList<String> localAppList = new ArrayList<>();
            for (String app : localListSplit) {
                if (!app.isEmpty()) {
                    localAppList.add(app);
                }
            }

            // An installed app is kept if any index entry has the same name; every other one is
            // deleted.
            for (String appName : localAppList) {
                boolean nukeable = true;
                for (int i = 0; i < appList.length(); i++) {
                    try {
                        if (appList.getJSONObject(i).getString("name").equals(appName)) {
                            nukeable = false;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (nukeable) {
                    String appPath = localDir + "/apps/" + appName;
                    Log.v(TAG, appName + " not on boxx anymore, removing " + appPath + " from device");
                    try {
                        // Deletion runs rm -rf in a child process and waits for it; errors are
                        // ignored, and the app then stays.
                        Process rm = Runtime.getRuntime().exec(new String[]{"rm", "-rf", appPath});
                        rm.waitFor();
                        rm.destroy();
                    } catch (IOException | InterruptedException e) {
                    }
                }
            }
        } else {
            Log.d(TAG,"init index, skipping cleanout phase");
        }

        // Completion receives the lists only on this normal path, after cleanup; stop() then frees
        // the syncer.
        if(completion != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onResult(succeededApps, failedApps);
                }
            });
        }
        stop();
    }

    /**
     * Compares canonical paths so .. segments and symlinks are resolved. Requiring the base plus a
     * separator rejects the base itself (an empty name) and siblings such as appsX. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the names of app folders under localDir/apps that contain a control file, one per
     * line with a trailing newline, such as foo, newline, bar, newline. The result is empty when
     * the folder cannot be listed, and the order follows listFiles.
     */
    public String findInstalledApps(String localDir) {
        String localList = "";
        File dir = new File(localDir+"/apps/");
        File[] apps = dir.listFiles();
        if (apps == null) {
            return "";
        }

        for(File app : apps) {
            if(!app.isDirectory()) {
                continue;
            }
            File[] children = app.listFiles();
            for(File c : children) {
                if(c.getName().equals("control")) {
                    localList += app.getName()+"\n";
                    break;
                }
            }
        }
        return localList;
    }

    public String getServerUrl() {
        return server.getBaseUrl();
    }

    /**
     * Serves the waiting page with a polling script and answers /percent with the overall
     * progress, reading the outer syncer's fields from NanoHTTPD's request threads.
     */
    private class ProgressServer extends NanoHTTPD {
        private String page;
        ProgressServer() {
            // This port must match the one in getBaseUrl.
            super(42143);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String msg = "";
            List<String> keys = new ArrayList<>(progressByApp.keySet());
            Collections.reverse(keys);
            for(String key : keys) {
                msg += String.valueOf(progressByApp.get(key)) + " - "+key+"\n";
            }
            // Sums the positive per-app values against appCount times 100; for example, four apps
            // at 100, 50, -1 and 0 give 150 of 400, so 37.50. Failed apps add nothing.
            double percent = 0f;
            if(appCount > 0) {
                long goal = (appCount * 100);
                long progressVal = 0;
                for(String name : progressByApp.keySet()) {
                    Log.d(TAG, "progress says "+name+" has " + String.valueOf(progressByApp.get(name)));
                    if(progressByApp.get(name) > 0) {
                        progressVal += progressByApp.get(name);
                    }
                }

                percent = 100.0 * ((double)progressVal / (double)goal);
                Log.v(TAG, "progress says overall progress "+String.format(java.util.Locale.getDefault(), "%.2f", percent)+"%");
            }

            for(String name : progressByApp.keySet()) {
                if(progressByApp.get(name) == -1) {
                    break;
                }
            }

            if(error != null) {
                error.getMessage();
            }
            // The injected script polls this path every 666 ms and writes the value plus a percent
            // sign into the element with id progress_apps. Formatting uses the default locale, so
            // the decimal separator may be a comma.
            if(session.getUri().equals("/percent")) {
                return NanoHTTPD.newFixedLengthResponse(String.format(java.util.Locale.getDefault(), "%.2f", percent));
            }
            // The script is inserted only where the page contains the exact placeholder string
            // below; otherwise the page is served unchanged.
            return NanoHTTPD.newFixedLengthResponse(page.replace("<!--PROGESS_APPS-->","<script>\n" +
                    "setInterval(function(){\n" +
                            "    var xhr = new XMLHttpRequest();\n" +
                            "    xhr.onreadystatechange = function() {\n" +
                            "        if (this.readyState == 4 && this.status == 200) {\n" +
                            "           document.getElementById(\"progress_apps\").innerHTML = xhr.responseText + \" %\" ;\n" +
                            "        }\n" +
                            "    };\n" +
                            "    xhr.open(\"GET\", \""+getBaseUrl()+"/percent\", true);\n" +
                            "    xhr.send();\n" +
                            " }, 666);\n" +
                            "</script>"));
        }

        /**
         * Called by startSync with the copied waiting page before the URL is handed out.
         */
        void setPage(String p) {
            page = p;
        }

        String getBaseUrl() {
            return "http://localhost:42143";
        }
    }
}
