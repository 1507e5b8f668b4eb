/*
 * Builds typed event messages around the shared context payload, with properties filled in by the
 * caller. One instance is reused: getInstance sets the type and drops any earlier properties, the
 * caller fills getProperties(), and toJson stamps a new message ID and collection time. Because
 * this state is shared, a second getInstance call before toJson replaces the first event's type
 * and properties.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.PyzeUtils;
import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage {
    public ContextPayload context;
    /**
     * Stays null until getProperties is called; a null value leaves the "properties" key out of
     * the JSON.
     */
    private JSONObject properties;
    public String appInstanceId;
    public String appInstanceId2;
    public String appKey;
    public String messageId;
    public String platform;
    public String type;
    public String userId;
    public long collectedEpoch;
    public String version;

    private static EventMessage instance = null;

    private EventMessage(Context context) {
        this.context = ContextPayload.getInstance(context);
        messageId = null;
        appInstanceId = PyzeUtils.getAppInstanceId(context);
        appInstanceId2 = PyzeUtils.getAppInstanceId2(context);
        appKey = PyzeUtils.getAppKey(context);
        collectedEpoch = 0;
        userId = null;
        version = "1";
        type = null;
        properties = null;
        platform = "mobile";
    }

    public static EventMessage getInstance(Context context, String type) {
        if (instance == null) {
            instance = new EventMessage(context);
        }
        instance.type = type;
        // Clearing the properties here keeps one event's properties from carrying over into the
        // next.
        instance.properties = null;
        return instance;
    }

    public JSONObject getProperties() {
        if (properties == null) {
            properties = new JSONObject();
        }
        return properties;
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject topObject = new JSONObject();
        topObject.put("context", this.context.toJson(context));
        // Each serialization gets a fresh ID and timestamp, so two toJson calls on the same event
        // produce two distinct messages.
        this.messageId = PyzeUtils.generateMessageId();
        topObject.put("messageId", this.messageId);
        // The user ID sent is read from the stored "~uid" preference at this moment, and the key
        // is omitted when none is stored.
        topObject.put("userId", PreferenceStore.getInstance().getString("~uid", null));
        topObject.put("appInstanceId", this.appInstanceId);
        topObject.put("appInstanceId2", this.appInstanceId2);
        topObject.put("appKey", this.appKey);
        this.collectedEpoch = System.currentTimeMillis();
        topObject.put("collectedEpoch", this.collectedEpoch);
        topObject.put("localDeviceTime", PyzeUtils.getLocalDeviceTime());
        topObject.put("version", this.version);
        topObject.put("type", this.type);
        topObject.put("sessionId", SessionManager.getInstance().getSessionId());
        topObject.put("properties", properties);
        topObject.put("platform", this.platform);
        topObject.put("source", "pyzeAndroidAgent");
        return topObject;
    }
}
