/*
 * Checks that the first start sends one "Application Installed" event with the app key under "/t",
 * stores "installed" and a nonzero "t-msSince1970", and leaves nothing in the pending-data
 * directory. A restart after a singleton reset must send no second install event.
 */
package com.valravik.android;

import static com.valravik.android.TestSupport.app;
import static com.valravik.android.TestSupport.await;
import static com.valravik.android.TestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravik.android.storage.PreferenceStore;

import collector.Collector;

import java.util.List;

import org.junit.Test;

public class StartTest extends TestSupport {

    @Test
    public void installEventReachesTheCollectorOnceAndIsRemembered() throws Exception {
        AppContextHolder.start(app());
        assertTrue(await(() -> PreferenceStore.getInstance().getBoolean("installed", false)));
        List<Collector.Received> installs = received(collector, "/t");
        assertEquals(1, installs.size());
        assertEquals("Application Installed", installs.get(0).json.getString("event"));
        assertEquals(TestSupport.APP_KEY, installs.get(0).json.getString("appKey"));
        assertTrue(PreferenceStore.getInstance().getLong("t-msSince1970", 0L) > 0);
        // An empty pending-data directory means the install event was not left queued.
        assertEquals(0, TestSupport.queuedFiles().length);

        // The next start of the app, as a new process, finds "installed" and sends no second one.
        TestSupport.resetSingletons();
        AppContextHolder.start(app());
        // settle() is used rather than await because the check is that nothing more arrives.
        TestSupport.settle();
        assertEquals(1, received(collector, "/t").size());
    }
}
