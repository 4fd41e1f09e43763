package com.solvoza.shoutrboxxapp;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every URL the app's WebView was told to load, in order, and whether remote debugging is on.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * This is static, so it collects loads from every WebView in the run, in the order they
     * happen.
     */
    public static final List<String> urls = new ArrayList<>();
    /**
     * This stays null until setWebContentsDebuggingEnabled is called, so a test can tell "set to
     * false" apart from "never set".
     */
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }
}
