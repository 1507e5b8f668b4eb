/*
 * Reads hardware and identity values once at construction and writes most of them as a flat JSON
 * object for the context payload's "device" entry.
 */
package com.valravik.android.payload;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valravik.android.PyzeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	public int jailBroken;
	public String manufacturer;
	public String model;
	public String product;
	public String device;
	public int phoneCapable;
	public String id;
	public String advertisingId;
    public Long numericId;

	public DeviceInfo(Context context) {
		advertisingId = null;
		manufacturer =  Build.MANUFACTURER;
		model = Build.MODEL;
		product = Build.PRODUCT;
		device = Build.DEVICE;
		// Root status and phone capability are stored as the integers 1 or 0 rather than as
		// booleans.
		jailBroken = PyzeUtils.isRooted(context) ? 1 : 0;
		// A phone type of PHONE_TYPE_NONE gives 0, as on a device without telephony; any other
		// type gives 1.
		phoneCapable = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;
		id = PyzeUtils.getDeviceId(context).toString();
        numericId = PyzeUtils.getNumericDeviceId(context);
	}

	public JSONObject toJson() {
		JSONObject topObject = new JSONObject();
		try {
			// org.json removes a key whose value is null, so "advertisingId" is absent from the
			// output while the field is null.
			topObject.put("advertisingId", advertisingId);
			topObject.put("manufacturer", manufacturer);
			topObject.put("model", model);
			topObject.put("product", product);
			// The Build.DEVICE value goes out under the key "type".
			topObject.put("type", device);
			topObject.put("jailBroken", jailBroken);
			topObject.put("phoneCapable", phoneCapable);
			topObject.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject;
	}
}
