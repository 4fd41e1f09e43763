package com.solvoza.shoutrboxxapp.sync;

import android.util.Log;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;

/**
 * Serves files from rootDir on localhost. The false argument is SimpleWebServer's quiet flag, so
 * each request is printed.
 */
public class LocalWebServer extends SimpleWebServer {
    private String rootDir;
    private int port;
    public LocalWebServer(String rootDir, int port) {
        super("localhost", port, new File(rootDir), false);

        this.rootDir = rootDir;
        this.port = port;

        Log.d("LocalWebServer", "started at "+ getUrl()+" serving "+getRootDir());

    }

    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        return false;
    }

    public final String getRootDir() {
        return this.rootDir;
    }

    public final String getUrl() {
        return "http://127.0.0.1:"+this.port+"/";
    }
}
