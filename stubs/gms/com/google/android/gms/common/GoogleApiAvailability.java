/*
 * Stand-in for the Play Services availability check, which needs the Play Services app that this
 * host (Robolectric) lacks. getInstance() gives the shared checker; isGooglePlayServicesAvailable
 * answers 0, "available", as the stand-in advertising id client always is.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always 0, unlike the real check, which reports the device's state.
        return 0;
    }
}
