package com.valravik.example;

import android.app.Application;

import com.valravik.android.AppContextHolder;

/**
 * An app that uses the library: it starts it when the app is created.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any screen logs, since every sender reads the context set here.
        AppContextHolder.start(this);
    }
}
