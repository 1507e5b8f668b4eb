/*
 * Stand-in for the Play Services availability check, under the name the library loads it by.
 * a() gives the shared checker; a(Context) answers 0, "available", as the stand-in advertising
 * id client always is.
 */
package com.google.android.gms.common;

import android.content.Context;

public class d {
    private static final d INSTANCE = new d();

    public static d a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return 0;
    }
}
