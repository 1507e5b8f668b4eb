package com.valravik.example;

import android.app.Activity;
import android.os.Bundle;

import com.valravik.android.EventLogger;

import java.util.HashMap;

/**
 * The example's one screen; it logs an event when it is created.
 */
public class ExampleActivity extends Activity {
    /**
     * Each creation of this screen sends one "event" message and appends "Example Opened" to the
     * stored event flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("screen", "example");
        EventLogger.logEvent("Example Opened", attributes);
    }
}
