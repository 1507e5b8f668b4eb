package com.valravik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Looper;

import com.valravik.android.PyzeUtils;
import com.valravik.android.service.ServiceUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric, its host. The runner does the host's part only: it gives
 * the app's manifest meta-data (the app key, and the collector URL from -Dcollector.url), creates
 * the app and its Activity, takes the Activity through resume, pause and stop, sends the
 * trim-memory signal, and lets the library's own threads finish.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(PyzeUtils.APP_KEY, "example-app-key");
        metaData.putString(ServiceUrls.BASE_URL_KEY, System.getProperty("collector.url", "http://127.0.0.1:8765/"));
        // The library reads the app key and collector URL from this meta-data, so it must be in
        // place before the app is created.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = metaData;

        // Built on the host's base context so it sees the meta-data above, then made the current
        // application.
        Application app = Instrumentation.newApplication(ExampleApplication.class, host.getBaseContext());
        RuntimeEnvironment.application = app;
        app.onCreate();
        finishWork();

        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        finishWork();
        // Pause and stop, then the trim-memory signal a host sends once the UI is hidden.
        activity.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        finishWork();
    }

    // Background posts hand their results to the main looper, which Robolectric runs only when told.
    private static void finishWork() throws InterruptedException {
        // About two seconds in all: twenty rounds of running queued main-thread work, then waiting
        // 100 ms for background threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
