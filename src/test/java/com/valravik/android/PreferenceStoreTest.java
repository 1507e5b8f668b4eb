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
        TestSupport.resetSingletons();
        PreferenceStore store = PreferenceStore.getInstance();
        store.putInt2("int", 7);
        store.putBoolean2("bool", true);
        store.putFloat2("float", 1.5f);
        store.putLong2("long", 1L << 40);
        store.putString2("string", "text");

        TestSupport.resetSingletons();
        PreferenceStore reopened = PreferenceStore.getInstance();
        assertEquals(7, reopened.getInt2("int", 0));
        assertTrue(reopened.getBoolean2("bool", false));
        assertEquals(1.5f, reopened.getFloat2("float", 0f), 0f);
        assertEquals(Long.valueOf(1L << 40), reopened.getLong2("long", 0L));
        assertEquals("text", reopened.getString2("string", null));

        assertTrue(reopened.clear2());
        assertEquals(0, reopened.getInt2("int", 0));
        TestSupport.resetSingletons();
        assertFalse(PreferenceStore.getInstance().getBoolean2("bool", false));
        assertEquals("none", PreferenceStore.getInstance().getString2("string", "none"));
    }
}
