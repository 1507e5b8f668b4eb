/*
 * Sends a named event with its attributes to the collector under the "e" code, then appends the
 * name to the stored event flow and bumps the session's event count. The post runs off the main
 * thread through PyzePost, while the flow and count change at once on the caller's thread.
 */
package com.valravik.android;

import android.content.Context;

import com.valravik.android.constants.Constants;
import com.valravik.android.logging.PyzeLog;
import com.valravik.android.payload.EventMessage;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PreferenceStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {
    /**
     * Sends an "event" message under "e", and adds the name to the session's stored "eventFlow".
     */
    public static void logEvent(String eventName, HashMap<String, Object> attributes) {
        Context context = AppContextHolder.getContext();
        try {
            EventMessage message = EventMessage.getInstance(context, "event");
            JSONObject json = message.toJson(context);
            // The name and attributes are added on top of the common message JSON that
            // EventMessage builds.
            json.put("event", eventName);
            json.put("attributes", new JSONObject(attributes));
            PyzePost.post(context, "e", json, null, false);
        } catch (JSONException e) {
            PyzeLog.error("Error while logging event " + eventName, e);
        }
        // This runs outside the try, so the flow and count grow even when the JSON fails; e.g. a
        // flow of ";A" becomes ";A;B" after B is logged.
        String eventFlow = PreferenceStore.getInstance().getString("eventFlow", "");
        PreferenceStore.getInstance().putString("eventFlow", eventFlow + Constants.FLOW_SEPARATOR + eventName);
        SessionManager.getInstance().sessionEventCount++;
    }
}
