/*
 * Captures the app's label, package name, version name and version code in its constructor and
 * writes them as a JSON object for the message context.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.PyzeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's name, package, version name and version code, read once.
 */
public class AppInfo {
	public String name;
	public String packageName;
	public String version;
	public int build;

	public AppInfo(Context context) {
		name = PyzeUtils.getAppName(context);
		packageName = context.getPackageName();
		version = PyzeUtils.getAppVersion(context);
		build = PyzeUtils.getBundleVersion(context);
	}

	/**
	 * When the version name is null, put removes the key, so "version" is left out of the JSON
	 * rather than sent as null.
	 */
	public JSONObject toJson() {
		JSONObject topObject = new JSONObject();
		try {
			topObject.put("name", name);
			topObject.put("namespace", packageName);
			topObject.put("version", version);
			topObject.put("build", build);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject;
	}
}
