/*
 * Holds the OS name, fixed as "android", and the OS version captured at construction, and writes
 * them as a two-key JSON object.
 */
package com.valravik.android.payload;

import com.valravik.android.PyzeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OsInfo {
	public String name;
	public String version;
	
	public OsInfo() {
		name = "android";
		version = PyzeUtils.getOsVersion();
	}

	public JSONObject toJson() {
		JSONObject topObject = new JSONObject();
		try {
			topObject.put("name", name);
			topObject.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject;
	}
}
