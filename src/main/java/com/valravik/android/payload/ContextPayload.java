/*
 * Gathers app, device, locale, location, network, OS, screen, time zone and user-agent data into
 * one JSON block, which the message classes embed under "context". One shared instance is built
 * from the first Context given to getInstance. Most values are captured at that point, while
 * location and network are read again on each toJson call.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.PyzeUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextPayload {
	public AppInfo application;
	public DeviceInfo device;
	private String library;
	private LocaleInfo locale;
	private LocationInfo location;
	private NetworkInfo network;
	public OsInfo os;
	public ScreenInfo screen;
	private String timezone; 
	private String userAgent;
	
	private static ContextPayload instance = null;
	
	private ContextPayload (Context context) {
		application = new AppInfo(context);
		device = new DeviceInfo(context);	
		library = PyzeUtils.getLibrary();
		locale = new LocaleInfo();
		location = new LocationInfo(context);
		network = new NetworkInfo();
		os = new OsInfo();
		screen = new ScreenInfo(context);
		// The time zone ID is read only here, so the serialized value is the zone that was in
		// effect when the instance was built.
		timezone = Calendar.getInstance(Locale.US).getTimeZone().getID();
		userAgent = PyzeUtils.getUserAgent(context);
	}
	
	/**
	 * Once the instance exists, later calls ignore their Context argument.
	 */
	public static ContextPayload getInstance (Context context) {
		if(instance == null) {
			instance = new ContextPayload(context);
		}
		return instance;
	}

	public JSONObject toJson(Context context) {
		JSONObject topObject = new JSONObject();
		try {
			topObject.put("application", application.toJson());
			topObject.put("device", device.toJson());
			topObject.put("library", library);
			topObject.put("locale", locale.toJson());
            topObject.put("location", location.toJson(context));
			topObject.put("network", network.toJson(context));
			topObject.put("os", os.toJson());
			topObject.put("screen", screen.toJson());
			topObject.put("timezone", timezone);
			topObject.put("userAgent", userAgent);
		} catch (JSONException e) {
			// On failure, the keys already put stay in place and the partial object is returned.
			e.printStackTrace();
		}
		return topObject;
	}
}
