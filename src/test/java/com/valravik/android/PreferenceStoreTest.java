/*
 * Checks that PreferenceStore keeps typed values across a singleton reset, as a new process would
 * see them, and that clear() removes them both for the current instance and for the next one.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valravik.android.storage.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    @Test
    public void typedValuesOutliveTheStoreAndClearEmptiesThem() throws Exception {
        // Starts from an empty singleton so that no instance left by an earlier test is reused.
        TestSupport.resetSingletons();
        PreferenceStore store = PreferenceStore.getInstance();
        store.putInt("int", 7);
        store.putBoolean("bool", true);
        store.putFloat("float", 1.5f);
        store.putLong("long", 1L << 40);
        store.putString("string", "text");

        // Only the instance is dropped, so these reads must come from persisted values.
        TestSupport.resetSingletons();
        PreferenceStore reopened = PreferenceStore.getInstance();
        assertEquals(7, reopened.getInt("int", 0));
        assertTrue(reopened.getBoolean("bool", false));
        assertEquals(1.5f, reopened.getFloat("float", 0f), 0f);
        assertEquals(Long.valueOf(1L << 40), reopened.getLong("long", 0L));
        assertEquals("text", reopened.getString("string", null));

        // Defaults returned after clear(), here and after another reset, show that the keys are
        // gone.
        assertTrue(reopened.clear());
        assertEquals(0, reopened.getInt("int", 0));
        TestSupport.resetSingletons();
        assertFalse(PreferenceStore.getInstance().getBoolean("bool", false));
        assertEquals("none", PreferenceStore.getInstance().getString("string", "none"));
    }
}
