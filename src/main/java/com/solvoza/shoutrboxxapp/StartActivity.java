/*
 * Launcher activity that sets a process-wide crash handler when constructed, then on creation
 * opens WebActivity and finishes itself so it does not stay on the back stack.
 */
package com.solvoza.shoutrboxxapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.util.PreferenceHelper;

public class StartActivity extends Activity {

    public StartActivity() {
        Thread.UncaughtExceptionHandler  handler = new Thread.UncaughtExceptionHandler(){

            public void uncaughtException(Thread thread, Throwable e) {
                Log.d("StartActivity", "AIII, something went REALLY wrong!");
                PreferenceHelper.restartApp(StartActivity.this.getBaseContext(), 1000, 2);

            }
        };
        // Set in the constructor, so the handler is in place before onCreate runs and covers every
        // thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
        finish();
    }

}
