/*
 * Reads the display's pixel size and density once in the constructor and writes them as JSON for
 * the message context.
 */
package com.valravik.android.payload;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The display's size in pixels and its density, read once.
 */
public class ScreenInfo {
	public int width;
	public int height;
	public float density;

	public ScreenInfo(Context context) {
		// Width and height are the values at construction, so a later rotation is not reflected;
		// density is the scale factor, where 2.0 means two pixels per density-independent pixel.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		density = metrics.density;
	}

	public JSONObject toJson() {
		JSONObject topObject = new JSONObject();
		try {
			topObject.put("width", width);
			topObject.put("height", height);
			topObject.put("density", density);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject;
	}
}
