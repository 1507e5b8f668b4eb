/*
 * Builds the application-installed event around the shared context payload. One instance holds a
 * fixed type and event name, plus app identifiers read at construction. On every call, toJson adds
 * a new message ID, the stored user ID and the current time.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.PyzeUtils;
import com.valravik.android.storage.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class InstalledEvent {
    public ContextPayload context;
    public String eventName;
    public String type;
    public String properties;
    public String appInstanceId;
    public String appInstanceId2;
    public String appKey;
    public String messageId;
    public String platform;
    public String userId;
    public long collectedEpoch;
    public String version;

    private static InstalledEvent instance = null;
    
	private InstalledEvent(Context context) {
		this.context = ContextPayload.getInstance(context);
		type = "event";
		eventName = "Application Installed";
		messageId = null;
		userId = null;
		appInstanceId = PyzeUtils.getAppInstanceId(context);
		appInstanceId2 = PyzeUtils.getAppInstanceId2(context);
		appKey = PyzeUtils.getAppKey(context);
		platform = "mobile";
		collectedEpoch = 0;
		properties = null;
		version = "1";
	}
	
	public static InstalledEvent getInstance(Context context) {
		if(instance == null) {
			instance = new InstalledEvent(context);
		}
		return instance;
	}
	
	public JSONObject toJson(Context context) {
		JSONObject topObject = new JSONObject();
		try {
			topObject.put("context", this.context.toJson(context));
			topObject.put("type", type);
			topObject.put("event", eventName);
			// The message ID and collectedEpoch are regenerated on each call, so serializing the
			// same event twice yields two different messages.
			messageId = PyzeUtils.generateMessageId();
			topObject.put("messageId", messageId);
			// The user ID comes from the "~uid" preference, and the key is dropped when none is
			// stored.
			topObject.put("userId", PreferenceStore.getInstance().getString("~uid", null));
			topObject.put("appInstanceId", appInstanceId);
			topObject.put("appInstanceId2", appInstanceId2);
			topObject.put("appKey", appKey);
			topObject.put("platform", platform);
			collectedEpoch = System.currentTimeMillis();
			topObject.put("collectedEpoch", collectedEpoch);
			topObject.put("localDeviceTime", PyzeUtils.getLocalDeviceTime());
			topObject.put("version", version);
			topObject.put("source", "pyzeAndroidAgent");
		} catch (JSONException e) {
			// Unlike the event and traits messages, this method swallows a JSON failure and
			// returns the partly filled object.
			e.printStackTrace();
		}
		return topObject;
	}	
}
