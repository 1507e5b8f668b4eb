package com.valravik.android;

import android.app.Application;
import android.content.Context;

import com.valravik.android.logging.PyzeLog;
import com.valravik.android.payload.EventMessage;
import com.valravik.android.payload.InstalledEvent;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PendingData;
import com.valravik.android.storage.PreferenceStore;

import org.json.JSONException;

/**
 * Holds the application context, and sends the session messages.
 */
public class AppContextHolder {
    /**
     * Null until start runs; the senders read it, so nothing may be logged before start.
     */
    private static Context context;

    /**
     * Starts the library; call it from Application.onCreate. The app's manifest meta-data gives
     * the app key (PyzeUtils.APP_KEY) and the collector's base URL (ServiceUrls.BASE_URL_KEY).
     */
    public static void start(Application application) {
        context = application.getApplicationContext();
        SessionManager.getInstance().register(application);
        // The install message is queued, not posted directly, on every start while "installed" is
        // false or absent.
        if (!PreferenceStore.getInstance().getBoolean("installed", false)) {
            PyzePost.saveRecord(context, "t", InstalledEvent.getInstance(context).toJson(context));
        }
        // Runs after the install record is saved, so this sync can already send it.
        PendingData.startSync(context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Sends the "session" message of the current session under code ("r" or "b"), with its flows.
     */
    public static void recordSessionEvent(String code) {
        try {
            EventMessage message = EventMessage.getInstance(context, "session");
            // Flows and timestamps are added before toJson, so the message that is sent carries
            // them.
            SessionManager.getInstance().appendFlowData(message);
            SessionManager.getInstance().appendTimestamps(message);
            PyzePost.post(context, code, message.toJson(context), null, false);
        } catch (JSONException e) {
            PyzeLog.error("Error while sending session event " + code, e);
        }
    }

    /**
     * Empties the stored event flow that EventLogger.logEvent appends to.
     */
    public static void clearSessionEvents() {
        PreferenceStore.getInstance().putString("eventFlow", "");
    }
}
