/*
 * Application subclass that only logs a debug line before the framework's startup runs.
 */
package com.dalrelio;

import android.app.Application;
import android.util.Log;

/**
 * Main Application context
 */
public class LitApp extends Application {

    @Override
    public void onCreate() {
        Log.d("LitApp", "onCreate: ");
        super.onCreate();
    }
}
