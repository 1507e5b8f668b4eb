/*
 * On each toJson call, finds the freshest last known location among the enabled providers and
 * writes its latitude, longitude and accuracy as JSON.
 */
package com.valravik.android.payload;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last known location, read on each toJson call; empty when the app may not read it or no
 * provider has one.
 */
public class LocationInfo {
	private final LocationManager locationManager;

	public LocationInfo(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public JSONObject toJson(Context context) {
		JSONObject topObject = new JSONObject();
		// Either fine or coarse permission is enough; with neither granted, or with no location
		// service, the empty object is returned.
		if (locationManager == null
				|| (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			return topObject;
		}
		Location location = null;
		// getProviders(true) lists only enabled providers, and the newest fix by time wins; e.g. a
		// network fix at time 200 beats a GPS fix at time 100.
		for (String provider : locationManager.getProviders(true)) {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getTime() > location.getTime())) {
				location = last;
			}
		}
		try {
			if (location != null) {
				topObject.put("latitude", location.getLatitude());
				topObject.put("longitude", location.getLongitude());
				topObject.put("accuracy", location.getAccuracy());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject;
	}
}
