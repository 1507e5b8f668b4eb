/*
 * Describes carrier and connectivity state as JSON for the context payload's "network" entry. The
 * class holds no state: every toJson call queries the telephony service and network helpers
 * afresh, so the values reflect the moment of serialization.
 */
package com.valravik.android.payload;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.valravik.android.NetworkUtils;
import com.valravik.android.PyzeUtils;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkInfo {
    String getReachability(Context context) {
        return NetworkUtils.getReachability(context);
    }

    public JSONObject toJson(Context context) {
        JSONObject topObject = new JSONObject();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            topObject.put("carrier", tm.getNetworkOperatorName());
            topObject.put("carrierCountryCode", tm.getSimCountryIso());
            // getSimOperator returns the SIM's MCC and MNC joined as one string of digits.
            topObject.put("carrierMccMnc", tm.getSimOperator());
            topObject.put("reachability", getReachability(context));
            topObject.put("wifiSSID", PyzeUtils.getWifiSsid(context));
            topObject.put("wifiBSSID", PyzeUtils.getWifiBssid(context));
            // This is TelephonyManager's integer network-type constant, not a readable name.
            topObject.put("networkType", tm.getNetworkType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return topObject;
    }
}
