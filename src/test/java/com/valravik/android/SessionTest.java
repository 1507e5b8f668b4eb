/*
 * Drives a Robolectric activity through its lifecycle to check sessions. A session starts at the
 * first resume and is reported under "/e". It ends only when onTrimMemory gets
 * TRIM_MEMORY_UI_HIDDEN after a stop, and then it reports its screen and event flows under "/b"
 * and empties them in the store. Other tests cover the cap on screen flow entries, logged events
 * and capped screen time. TestSupport's @Before runs first and resets singletons and the
 * collector, and then setUp starts AppContextHolder.
 */
package com.valravik.android;

import static com.valravik.android.TestSupport.app;
import static com.valravik.android.TestSupport.await;
import static com.valravik.android.TestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.Looper;

import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PreferenceStore;

import collector.Collector;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SessionTest extends TestSupport {
    @Before
    public void setUp() {
        AppContextHolder.start(app());
    }

    /**
     * The default of "" makes an absent key and an emptied one read the same.
     */
    private static String stored(String key) {
        return PreferenceStore.getInstance().getString(key, "");
    }

    /**
     * Returns the first "/e" payload whose "event" equals the name, or null if none has arrived;
     * getString throws if a payload lacks "event".
     */
    private JSONObject event(String name) throws Exception {
        for (Collector.Received r : received(collector, "/e")) {
            if (r.json.getString("event").equals(name)) {
                return r.json;
            }
        }
        return null;
    }

    @Test
    public void sessionRunsFromFirstResumeToTrimMemoryAndTheNextResumeStartsAnother() throws Exception {
        // Seeding 4 earlier sessions lets the test see the count become 5, both in the SESSION
        // START attributes and in the store.
        PreferenceStore.getInstance().putInt("totalSessionCount", 4);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        String firstId = SessionManager.getInstance().getSessionId();
        assertNotNull(firstId);
        assertTrue(await(() -> received(collector, "/e").size() == 1));
        JSONObject start = event("SESSION START");
        assertEquals(5, start.getJSONObject("attributes").getInt("count"));
        assertEquals(firstId, start.getString("sessionId"));
        assertEquals(5, PreferenceStore.getInstance().getInt("totalSessionCount", 0));

        // Pause and stop come first, since only a trim after a stop ends the session, as the next
        // test shows.
        screen.pause().stop();
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(await(() -> received(collector, "/b").size() == 1));
        JSONObject end = received(collector, "/b").get(0).json;
        assertEquals("session", end.getString("type"));
        assertEquals(firstId, end.getString("sessionId"));
        JSONObject properties = end.getJSONObject("properties");
        assertEquals("android.app.Activity:1", properties.getString("sc"));
        assertTrue(properties.getString("st").startsWith("android.app.Activity:"));
        assertNotNull(properties.getString("tt"));
        // The flows arrive URL-encoded, and each entry starts with ";", so the screen flow begins
        // ";android.app.Activity," followed by its time.
        assertTrue(URLDecoder.decode(properties.getString("screenFlow"), "UTF-8").startsWith(";android.app.Activity,"));
        assertEquals(";SESSION START", URLDecoder.decode(properties.getString("eventFlow"), "UTF-8"));
        // Once the end report has gone out, both flows are empty in the store, so the next session
        // starts with none.
        assertEquals("", stored("screenFlow"));
        assertEquals("", stored("eventFlow"));

        // Resuming after the end starts a session with a new id, and that session is reported
        // under "/r".
        screen.restart().resume();
        assertNotEquals(firstId, SessionManager.getInstance().getSessionId());
        assertTrue(await(() -> received(collector, "/r").size() == 1));
        assertEquals(SessionManager.getInstance().getSessionId(), received(collector, "/r").get(0).json.getString("sessionId"));
    }

    @Test
    public void sessionEndsOnlyOnTrimAtUiHiddenAfterAStop() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        String id = SessionManager.getInstance().getSessionId();
        // A trim while only paused, and a trim at RUNNING_LOW after the stop, must both leave the
        // same session running.
        screen.pause();
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        screen.stop();
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        screen.restart().resume();
        assertEquals(id, SessionManager.getInstance().getSessionId());
        // settle() gives any posted end report time to arrive before the test asserts that none
        // did.
        TestSupport.settle();
        assertEquals(0, received(collector, "/b").size());
    }

    @Test
    public void screenFlowKeepsTheFirstEightPausesOfASession() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Nine pause/resume cycles plus the final pause make ten pauses. Splitting ";a;b…" on ";"
        // yields one leading empty piece, hence the minus one, so eight entries remain.
        for (int i = 0; i < 9; i++) {
            screen.pause().resume();
        }
        screen.pause();
        assertEquals(8, stored("screenFlow").split(";").length - 1);
    }

    @Test
    public void loggedEventIsSentAndJoinsTheEventFlow() throws Exception {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("item", "book");
        // The event goes out under "/e", is appended to the stored event flow and raises the
        // session's event count to 1.
        EventLogger.logEvent("Purchase", attributes);
        assertTrue(await(() -> received(collector, "/e").size() == 1));
        JSONObject sent = received(collector, "/e").get(0).json;
        assertEquals("event", sent.getString("type"));
        assertEquals("Purchase", sent.getString("event"));
        assertEquals("book", sent.getJSONObject("attributes").getString("item"));
        assertEquals(";Purchase", stored("eventFlow"));
        assertEquals(1, SessionManager.getInstance().sessionEventCount);
    }

    // The session's clock is Robolectric's here, so that a long stay can be simulated.
    @Test
    @Config(instrumentedPackages = "com.valravik.android.session")
    public void screenTimePastTheMaximumIsCapped() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Idling 2000 s moves Robolectric's clock, which the instrumented session package reads;
        // the recorded stay is 1800.0, not 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2000));
        screen.pause();
        assertEquals(";android.app.Activity,1800.0", stored("screenFlow"));
    }
}
