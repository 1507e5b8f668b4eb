/*
 * Builds "traits" messages that carry the shared context payload, the app identifiers and the
 * current session ID. One instance is reused. On each call, toJson stamps a new message ID and
 * collection time, and any JSONException propagates to the caller.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.PyzeUtils;
import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class TraitsMessage {
    public ContextPayload context;
    /**
     * Set to "traits" in the constructor; the class never reassigns it and offers no setter.
     */
    private String type;
    public String appInstanceId;
    public String appInstanceId2;
    public String appKey;
    public String messageId;
    public String platform;
    public String userId;
    public long collectedEpoch;
    public String version;

    private static TraitsMessage instance = null;

    private TraitsMessage(Context context) {
        this.context = ContextPayload.getInstance(context);
        type = "traits";
        messageId = null;
        appInstanceId = PyzeUtils.getAppInstanceId(context);
        appInstanceId2 = PyzeUtils.getAppInstanceId2(context);
        appKey = PyzeUtils.getAppKey(context);
        platform = "mobile";
        collectedEpoch = 0;
        userId = null;
        version = "1";

    }

    /**
     * Later calls reuse the first instance, so the app identifiers stay as they were read from the
     * first Context.
     */
    public static TraitsMessage getInstance(Context context) {
        if (instance == null) {
            instance = new TraitsMessage(context);
        }
        return instance;
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject topObject = new JSONObject();
        topObject.put("context", this.context.toJson(context));
        topObject.put("type", type);
        messageId = PyzeUtils.generateMessageId();
        topObject.put("messageId", messageId);
        // The user ID is read from the "~uid" preference at this point, and the key is dropped
        // when none is stored.
        topObject.put("userId", PreferenceStore.getInstance().getString("~uid", null));
        topObject.put("appInstanceId", appInstanceId);
        topObject.put("appInstanceId2", appInstanceId2);
        topObject.put("appKey", appKey);
        topObject.put("platform", platform);
        collectedEpoch = System.currentTimeMillis();
        topObject.put("collectedEpoch", collectedEpoch);
        topObject.put("localDeviceTime", PyzeUtils.getLocalDeviceTime());
        topObject.put("version", version);
        // The session ID is looked up at serialization time, not when the instance is built.
        topObject.put("sessionId", SessionManager.getInstance().getSessionId());
        topObject.put("source", "pyzeAndroidAgent");
        return topObject;
    }
}
