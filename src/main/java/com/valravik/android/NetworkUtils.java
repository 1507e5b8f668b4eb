package com.valravik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * "wifi", "cellular", or "none" when no network is connected; another connected transport
     * (ethernet, say) is reported as "other".
     */
    public static String getReachability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, no active network, or one not yet connected all give "none",
        // which isNetworkAvailable treats as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            default:
                return "other";
        }
    }
}
