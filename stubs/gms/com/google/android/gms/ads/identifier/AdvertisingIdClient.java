/*
 * Stand-in for the advertising id client of Play Services, which this host (Robolectric) lacks.
 * It is not the real client: it makes one random id per process and gives it, with ad tracking
 * unlimited unless a test's own call to setLimitAdTrackingEnabled says otherwise.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();
    private static boolean limitAdTracking = false;

    public static void setLimitAdTrackingEnabled(boolean limited) {
        limitAdTracking = limited;
    }

    /**
     * Unlike the Play Services client, this never throws, not even on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ID, limitAdTracking);
    }

    public static class Info {
        private final String id;
        private final boolean limited;

        Info(String id, boolean limited) {
            this.id = id;
            this.limited = limited;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limited;
        }
    }
}
