/*
 * Checks that AdvertisingIdFetcher gives its listener the advertising id on the main thread, and
 * null when limited ad tracking is on. The listener records each id and whether it ran on the main
 * looper.
 */
package com.valravik.android.logging;

import static com.valravik.android.TestSupport.app;
import static com.valravik.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdFetcherTest {
    private final List<String> ids = new ArrayList<>();
    private final List<Boolean> onMainThread = new ArrayList<>();

    private void fetch() throws Exception {
        AdvertisingIdFetcher.fetchAdvertisingId(app(), adId -> {
            ids.add(adId);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        });
        // await idles the main looper, where the listener should run, until the first id arrives.
        assertTrue(await(() -> !ids.isEmpty()));
    }

    @After
    public void tearDown() {
        // The limit flag is static and outlives a test, so it is reset after each one.
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
    }

    @Test
    public void listenerGetsTheIdOnTheMainThread() throws Exception {
        fetch();
        // The client gives the same id for the whole process, so this is the value that the
        // fetcher saw.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app()).getId(), ids.get(0));
        assertTrue(onMainThread.get(0));
    }

    @Test
    public void listenerGetsNullWhenAdTrackingIsLimited() throws Exception {
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        fetch();
        assertNull(ids.get(0));
    }
}
