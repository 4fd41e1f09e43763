/*
 * Brings one app directory under a base directory up to date with a server. It compares the
 * Version field of the local control file with the requested version and the remote control file,
 * then downloads every file listed in the remote md5sums file. start fetches the control and
 * md5sums files on a private HandlerThread, builds a FileEntry list, deletes the old directory and
 * queues one download per file with the caller's handler. Byte and file counters are instance
 * fields reset at the top of each start call. Every outcome is posted to the ResultListener
 * through the caller's handler, and stop shuts down the downloader and the worker thread.
 */
package com.solvoza.shoutrboxxapp.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.FileUtils;
import lib.net.download.DownloadListener;
import lib.net.download.FileDownloader;
import lib.net.download.ProgressCallback;
import lib.net.download.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class AppDownloader {
    /**
     * Shared by all runs: start sets credentials on it, a failed file cancels it, and stop shuts
     * it down.
     */
    private FileDownloader downloader = new FileDownloader(true);

    /**
     * Worker thread whose looper is handed to the control and md5sums fetches; it is started in
     * the constructor and quit in stop.
     */
    private HandlerThread workerThread = new HandlerThread("AppDownloader");
    private Handler workerHandler;

    /**
     * The app name, directory, listeners and callback handler are overwritten by each start call
     * and read later by that run's asynchronous callbacks.
     */
    private String appName;
    private String appDir;
    private ResultListener resultListener;
    private ProgressListener progressListener;
    private Handler callbackHandler;
    /**
     * totalSize is the expected byte total, or -1 when unknown. downloadedBytes is the sum of
     * every reported sizeDownloaded, and fileCount is the number of files queued.
     */
    private long totalSize;
    private long downloadedBytes;
    private long fileCount;

    /**
     * Reports false with no error when the installed version already matches, and false with an
     * error for an empty name. It reports true for every outcome that got as far as needing an
     * update, with a null error only on full success.
     */
    interface ResultListener {
        void onResult(boolean hasUpdate, Error error);
    }

    interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * getLooper waits until the thread's looper exists, so workerHandler is usable as soon as
     * construction returns.
     */
    AppDownloader() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * remoteVersion is the version the caller wants. Results go through handler, which is also
     * passed to each per-file download.
     */
    void start(final String baseUrl, String authHeader, final Handler handler, String baseDir, final String name, final long remoteVersion, final ProgressListener progressListener, final ResultListener resultListener) {
        // Resetting the counters keeps totals from an earlier run out of this one's progress
        // reports.
        fileCount = 0;
        downloadedBytes = 0;
        totalSize = 0;

        callbackHandler = handler;

        if (authHeader != null) {
            downloader.setCredentials(baseUrl.substring(baseUrl.lastIndexOf("//") + 2), "pay", authHeader);
        }

        this.progressListener = progressListener;
        this.resultListener = resultListener;
        appName = name;

        // With an empty name, appDir would resolve to baseDir itself, which is later deleted
        // recursively. The run ends here instead, with hasUpdate false.
        if (appName.isEmpty()) {
            if (this.resultListener != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppDownloader.this.resultListener.onResult(false, new Error("cannot start without an app name"));
                    }
                });
            }
            return;
        }

        appDir = baseDir + '/' + appName;

        // An empty result is treated as no local install and leaves localVersion at -1.
        String oldControl = FileUtils.readFile(appDir + "/control");
        long localVersion = -1; // there can't be any locally existing version that is -1

        if (!oldControl.isEmpty()) {
            // parse version out of local control file, -1 indicates the version did not exist
            localVersion = parseField(oldControl, "Version");
        } else {
            Log.v("AppDownloader", appName + " local control does not exist!");
        }

        Log.v("AppDownloader", appName + " local got version " + localVersion + ", wanted version " + remoteVersion);

        // The >= 0 guard stops an unparsed local version (-1) from matching a remoteVersion of -1.
        if (localVersion >= 0 && localVersion == remoteVersion) {
            // if the version matches, the app is already installed
            if (this.resultListener != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppDownloader.this.resultListener.onResult(false, null);
                    }
                });
            }
            return;
        }

        // The fetches are given workerHandler rather than the caller's handler, which is why every
        // result inside them is posted to callbackHandler.
        final String remoteControlUrl = baseUrl + "/apps/" + name + "/control";

        final long finalLocalVersion = localVersion; // captured by the callback below
        downloader.fetch(workerHandler, remoteControlUrl, new StringCallback() {
            @Override
            public void onResult(String control) {
                // A null string is treated as a failed fetch, and hasUpdate is reported true
                // because an update was needed.
                if (control == null) {
                    Log.e("AppDownloader", "could not parse remote control file");

                    if (AppDownloader.this.resultListener != null) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppDownloader.this.resultListener.onResult(true, new Error("could not parse remote control file"));
                            }
                        });
                    }
                    return;
                }

                // A usable remote control file must begin with the Package: field, and anything
                // else is rejected.
                if (!control.startsWith("Package:")) {
                    Log.e("AppDownloader", "got invalid remote control file");

                    if (AppDownloader.this.resultListener != null) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppDownloader.this.resultListener.onResult(true, new Error("got invalid remote control file"));
                            }
                        });
                    }
                    return;
                }

                long remoteControlVersion =  parseField(control, "Version");

                Log.v("AppDownloader", appName + " remote got version " + remoteControlVersion);

                // This compares against the remote file's own Version, not remoteVersion. For
                // example, with local 5, requested 6 and a remote control saying 5, the install is
                // kept and false is reported.
                if (finalLocalVersion >= 0 && finalLocalVersion == remoteControlVersion) {
                    if (AppDownloader.this.resultListener != null) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppDownloader.this.resultListener.onResult(false, null);
                            }
                        });
                    }
                    return;
                }

                final String md5sumUrl = baseUrl + "/apps/" + appName + "/md5sums";
                downloader.fetch(workerHandler, md5sumUrl, new StringCallback() {
                    @Override
                    public void onResult(String md5sums) {
                        // From here on every failure reports hasUpdate true, since the local
                        // version did not match the remote one.
                        if (md5sums == null) {
                            if (AppDownloader.this.resultListener != null) {
                                callbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDownloader.this.resultListener.onResult(true, new Error("could not get remote md5sums file"));
                                    }
                                });
                            }
                            return;
                        }

                        // Only the first whitespace-separated token is tested. If it is not 32 hex
                        // digits, the whole file is rejected, and leading whitespace gives an
                        // empty first token that also fails.
                        String[] parts = md5sums.split("\\s+");

                        if (parts[0].matches("[a-fA-F0-9]{32}")) {
                            // the file exists and is an MD5 sum

                            ArrayList<FileEntry> files = new ArrayList<>();

                            // Each entry is "<md5> <path>", optionally followed by a line starting
                            // with "#" whose second token is the compressed size. For example, "#
                            // 4096" gives 4096.
                            String[] lines = md5sums.split("\\r?\\n");

                            boolean isMediaPkg = false;

                            for (int i = 0; i < lines.length; i++) {
                                String line = lines[i];

                                if (line.isEmpty()) {
                                    continue;
                                }

                                // The name is everything after the first space, trimmed, with
                                // every "./" removed, so "<md5> ./img/a.png" becomes "img/a.png".
                                String name = line.substring(line.indexOf(' ') + 1).trim().replace("./", "");

                                long compressedSize;
                                try {
                                    // On the last line this index throws, and the catch below
                                    // falls back to -1, as it does for "#4096" with no space.
                                    String nextLine = lines[i + 1];

                                    // Consuming the comment line with i++ keeps the outer loop
                                    // from reading it as a file entry.
                                    if (nextLine.startsWith("#")) {
                                        // line starts with comment, should contain compressed file size
                                        i++;
                                        compressedSize = Long.parseLong(nextLine.split("\\s+")[1]);
                                    } else {
                                        // no comment on the next line => no compressed size embedded
                                        compressedSize = -1;
                                    }
                                } catch (IndexOutOfBoundsException|NumberFormatException e) {
                                    compressedSize = -1;
                                }

                                // The canonical-path check rejects names such as ../x that resolve
                                // outside appDir, and an empty name that resolves to appDir
                                // itself. One bad entry aborts the run before anything is deleted.
                                if (!isInsideDir(appDir, appDir + "/" + name)) {
                                    Log.e("AppDownloader", appName + " got invalid file name in remote md5sums file");

                                    if (AppDownloader.this.resultListener != null) {
                                        callbackHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppDownloader.this.resultListener.onResult(true, new Error("got invalid remote md5sums file"));
                                            }
                                        });
                                    }
                                    return;
                                }

                                // The hash is the text before the first space. The size given to
                                // FileEntry is the compressed size, or -1 when none was listed.
                                files.add(new FileEntry(name, line.substring(0, line.indexOf(' ')+1).trim(),
                                        compressedSize,
                                        baseUrl + "/apps/" + appName + "/" + FileDownloader.encodePath(name),
                                        appDir + "/" + name));

                                // A file named exactly 2048 marks the package as having the big
                                // thumbnail.
                                if (name.equals("2048")) {
                                    isMediaPkg = true;
                                }
                            }

                            if (AppDownloader.this.appName.startsWith("media-") && isMediaPkg) {
                                // keep only the big thumb "2048" and the control file
                                Log.v("AppDownloader", appName + " appears to be media package and has big-thumb, limiting download to big-thumb and control");
                                // An Iterator is used so that entries can be removed during the
                                // walk without a ConcurrentModificationException.
                                Iterator<FileEntry> iterator = files.iterator();

                                while (iterator.hasNext()) {
                                    FileEntry fileEntry = iterator.next();

                                    if (!fileEntry.name.equals("2048") && !fileEntry.name.equals("control")) {
                                        iterator.remove();
                                    }
                                }
                            }

                            // don't download the control file
                            for (int i = 0; i < files.size(); i++) {
                                // Only the first control entry is dropped. The control text
                                // already fetched is written to disk after the downloads instead.
                                if (files.get(i).name.equals("control")) {
                                    files.remove(i);
                                    break;
                                }
                            }

                            // Sizes are summed only while all of them are known. Sizes 100 and 200
                            // give 300, but 100 then -1 gives 99, which is reset to -1 and ends
                            // the loop.
                            for (FileEntry fileEntry : files) {
                                totalSize += fileEntry.size;

                                if (fileEntry.size < 0) {
                                    // one file without a known size invalidates the accumulated total
                                    totalSize = -1;
                                    break;
                                }
                            }

                            // The fallback is the control file's Installed-Size. If that is also
                            // absent it stays -1, and progress is never reported.
                            if (totalSize == -1) {
                                totalSize = parseField(control, "Installed-Size");
                            }

                            fileCount = files.size();

                            Log.v("AppDownloader", appName + " has " + fileCount + " files" + (totalSize >= 0 ? " with a accumulate size of " + totalSize : " with no given size info"));

                            try {
                                // The old install is deleted before any download starts, so a
                                // failure after this point leaves no app rather than the previous
                                // version.
                                FileUtils.deleteRecursively(appDir);
                            } catch (IOException e) {
                                if (AppDownloader.this.resultListener != null) {
                                    callbackHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppDownloader.this.resultListener.onResult(true, new Error("could not delete old app"));
                                        }
                                    });
                                }
                                return;
                            }

                            Log.v("AppDownloader", appName + " removed old app at " + appDir);

                            // Every file is queued at once, and each one gets its own progress and
                            // completion callbacks.
                            for (FileEntry fileEntry : files) {
                                downloader.downloadFile(callbackHandler, fileEntry.url, fileEntry.path, new ProgressCallback() {
                                    @Override
                                    public void onProgress(long sizeDownloaded, long fileSize, long totalDownloadSize) {
                                        // downloadedBytes adds up across all files, so the
                                        // listener sees progress for the whole run against
                                        // totalSize.
                                        downloadedBytes += sizeDownloaded;

                                        if (AppDownloader.this.progressListener != null && totalSize >= 0) {
                                            AppDownloader.this.progressListener.onProgress(downloadedBytes, totalSize);
                                        }
                                    }
                                }, new DownloadListener() {
                                    @Override
                                    public void onFinished(String path) {
                                        // A null path is treated as a failed file: remaining
                                        // downloads are cancelled, the partial directory is
                                        // removed, and true is reported with an error.
                                        if (path == null) {
                                            Log.e("AppDownloader", appName + " error downloading some file, removed incomplete app at " + appDir);
                                            downloader.cancel();

                                            try {
                                                FileUtils.deleteRecursively(appDir);
                                            } catch (IOException e) {
                                                // ignore if this happened, we just leave it behind as broken refuse
                                            }

                                            Log.v("AppDownloader", appName + " done, with errors!");

                                            if (AppDownloader.this.resultListener != null) {
                                                AppDownloader.this.callbackHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppDownloader.this.resultListener.onResult(true, new Error(appName + " download failed!"));
                                                    }
                                                });
                                            }
                                        } else {
                                            Log.v("AppDownloader", appName + " finished downloading to " + path);

                                            // Completion is found by matching the finished path
                                            // against the last entry's path, not by counting
                                            // finishes. The control file is written only then, so
                                            // its Version appears after the last file is done.
                                            if (path.equals(files.get(files.size() - 1).path)) {
                                                // download complete

                                                // write the control file
                                                FileUtils.writeFile(control, appDir + "/control");

                                                Log.v("AppDownloader", appName + " done, all complete!");

                                                if (AppDownloader.this.resultListener != null) {
                                                    callbackHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AppDownloader.this.resultListener.onResult(true, null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.e("AppDownloader", appName + " got invalid remote md5sums file");

                            if (AppDownloader.this.resultListener != null) {
                                callbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDownloader.this.resultListener.onResult(true, new Error("got invalid remote md5sums file"));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * quitSafely lets messages already due on the worker run before its looper exits.
     */
    void stop() {
        downloader.shutdown();
        workerThread.quitSafely();
    }

    /**
     * Parse a numeric field out of a control file string
     *
     * @param control the control file as string
     * @param field the field to parse out
     * @return the parsed value, if the parsing failed or the field wasn't found, returns -1
     */
    private long parseField(String control, String field) {
        // Splitting on whitespace means a value must be its own token: "Version: 12" yields 12,
        // but "Version:12" never matches.
        String[] parts = control.split("\\s+");

        // go through all parts from back to front, always looking for field + ":"
        for (int i = parts.length - 1; i > 0; i--) {
            // Scanning from the end means the last occurrence of the field wins.
            if (parts[i].equals(field + ":")) {
                // now try to parse the numbers on the next part after the field
                try {
                    // parts[++i] reads the token after the key. A missing token or a non-numeric
                    // one such as "Installed-Size: abc" both give -1.
                    return Long.parseLong(parts[++i]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    return -1;
                }
            }
        }

        return -1;
    }

    private static boolean isInsideDir(String dir, String path) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path like a/../../b is judged
            // by where it really lands.
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as /data/app2 from passing as inside
            // /data/app, and keeps the directory itself from counting.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One file to download: its relative name, compressed size or -1, its remote URL with the name
     * path-encoded, and its local destination under appDir.
     */
    private class FileEntry {
        final String name;
        final long size;
        final String url;
        final String path;

        FileEntry(String name, String hash, long size, String url, String path) {
            this.name = name;
            this.size = size;
            this.url = url;
            this.path = path;
        }
    }
}
