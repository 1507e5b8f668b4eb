/*
 * Tracks app sessions and per-screen usage from activity lifecycle and memory-trim callbacks on
 * one shared instance that register attaches to the Application. A session begins at the first
 * resume after start-up or after the previous session ended. Each pause pairs with its recorded
 * resume to add time on screen to in-memory totals and to a flow string persisted in
 * PreferenceStore. onTrimMemory ends the session once the UI is hidden after a stop.
 * appendFlowData then moves the persisted flows into an outgoing event, clears them, and adds the
 * per-screen counts and times.
 */
package com.valravik.android.session;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valravik.android.AppContextHolder;
import com.valravik.android.EventLogger;
import com.valravik.android.PyzeUtils;
import com.valravik.android.logging.PyzeLog;
import com.valravik.android.payload.EventMessage;
import com.valravik.android.storage.PreferenceStore;
import com.valravik.android.constants.Constants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class SessionManager implements Application.ActivityLifecycleCallbacks,ComponentCallbacks2 {
    /**
     * Seconds on screen per activity class name, summed across instances during the current
     * session.
     */
    private Map<String, Double> screenTimes;
    private Map<String, Integer> screenCounts;
    private boolean sessionStarted = false;
    /**
     * Counts paired pauses in the session and caps how many entries are appended to the persisted
     * screen flow.
     */
    private int screenFlowCount;
    private double resumeTime, pauseTime;
    /**
     * Last lifecycle callback seen: 0 created, 3 resumed, 4 paused, 5 stopped, 6 destroyed.
     * onTrimMemory checks only 5.
     */
    private int lifecycleState = 0;
    private String sessionId = null;

    public int sessionEventCount;
    public int sessionEventTotal;
    /**
     * Stays true until the first session of the process starts, so that session records no "r"
     * session event.
     */
    private boolean firstLaunch = true;

    /**
     * Keyed by class name plus the activity's hashCode, so two live instances of one activity
     * class are timed separately.
     */
    private Map<String , Double> resumeTimes;
    private double sessionStartTime;
    /**
     * Grows across sessions because reset does not clear it.
     */
    private double totalScreenTime;

    private static SessionManager instance = null;

    public static SessionManager getInstance(){
        if (instance == null){
            instance = new SessionManager();
        }
        return instance;
    }

    public EventMessage appendFlowData(EventMessage eventMessage) {
        try {
            // Each persisted flow is cleared right after it is attached, so a flow is sent with
            // one event only.
            String screenFlowData = PreferenceStore.getInstance().getString("screenFlow", "");
            if (!TextUtils.isEmpty(screenFlowData)) {
                eventMessage.getProperties().put("screenFlow", PyzeUtils.encodeValue(screenFlowData));
                PyzeLog.info("ScreenFlow sent to server: " + screenFlowData);
                PreferenceStore.getInstance().putString("screenFlow", "");
            }
            // Appends scene flow data from the preference store
            String sceneFlowData = PreferenceStore.getInstance().getString("sceneFlow", "");
            if (!TextUtils.isEmpty(sceneFlowData)) {
                eventMessage.getProperties().put("sceneFlow", PyzeUtils.encodeValue(sceneFlowData));
                PyzeLog.info("SceneFlow sent to server: " + sceneFlowData);
                PreferenceStore.getInstance().putString("sceneFlow", "");
            }
            // Append Event flow data from the preference store
            String eventFlow = PreferenceStore.getInstance().getString("eventFlow", "");
            if (!TextUtils.isEmpty(eventFlow)) {
                eventMessage.getProperties().put("eventFlow", PyzeUtils.encodeValue(eventFlow));
                PreferenceStore.getInstance().putString("eventFlow", "");
                PyzeLog.info("Event flow saved.");
            }

            // Produces name:count pairs joined by ITEM_SEPARATOR, for example Main:2 and Detail:1.
            // The pair order follows HashMap iteration and is not specified.
            StringBuilder screenCountFlow = new StringBuilder();
            Iterator<String> i = screenCounts.keySet().iterator();
            boolean first = true;
            while (i.hasNext()) {
                String screenName = i.next();
                if (first) {
                    screenCountFlow.append(screenName).append(":").append(screenCounts.get(screenName));
                    first = false;
                    continue;
                }
                screenCountFlow.append(Constants.ITEM_SEPARATOR).append(screenName).append(":").append(screenCounts.get(screenName));
            }
            eventMessage.getProperties().put("sc", screenCountFlow);

            StringBuilder screenTimeFlow = new StringBuilder();
            Iterator<String> j = screenTimes.keySet().iterator();
            // Sums the per-screen times; for example, Main 3.5 and Detail 1.5 give 5.0 before
            // formatting to one decimal.
            double totalAggregateScreenFlowTime = 0;
            first = true;
            while (j.hasNext()) {
                String screenName = j.next();
                double time = screenTimes.get(screenName);
                if (first) {
                    screenTimeFlow.append(screenName).append(":")
                            .append(PyzeUtils.formatDouble(time, 1));
                    first = false;
                } else {
                    screenTimeFlow.append(Constants.ITEM_SEPARATOR).append(screenName).append(":").append(PyzeUtils.formatDouble(time, 1));
                }

                totalAggregateScreenFlowTime += time;
            }
            eventMessage.getProperties().put("st", screenTimeFlow);
            eventMessage.getProperties().put("tt", PyzeUtils.formatDouble(totalAggregateScreenFlowTime, 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventMessage;
    }

    // Register the session manager to the application lifecycle listener
    public void register(final Application application) {
        // Registers the shared instance rather than this object, so register is meant to be called
        // on getInstance().
        application.registerActivityLifecycleCallbacks(instance);
        application.registerComponentCallbacks(instance);
        reset();
    }

    /**
     * Append timestamps. SystemClock.elapsedRealtime gives millis since boot,
     * including the time the device is in sleep mode.
     * SystemClock.uptimeMillis gives time since boot in millis excluding time device in sleep mode.
     */
    public EventMessage appendTimestamps(EventMessage eventMessage) {
        try {
            eventMessage.getProperties().put("elapsedRealTime", String.valueOf(SystemClock.elapsedRealtime()));
            eventMessage.getProperties().put("upTime", String.valueOf(SystemClock.uptimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventMessage;
    }

    /**
     * Clears only the per-session counters and maps; sessionStarted, sessionId, firstLaunch and
     * totalScreenTime are kept.
     */
    public void reset() {
        resumeTime = 0;
        pauseTime = 0;
        sessionEventTotal = 0;
        screenFlowCount = 0;
        sessionEventCount = 0;
        resumeTimes = new HashMap<>();
        screenCounts = new HashMap<>();
        screenTimes = new HashMap<>();
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lifecycleState = 0;
        // Default state.
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lifecycleState = 3;

        String screenName = activity.getLocalClassName();
        String scNameWithHash = screenName + activity.hashCode();

        // Starting a session clears the previous session's data before this resume is recorded.
        // The persisted session total is incremented and logged as the count; for example, a
        // stored 4 logs count 5 and stores 5.
        if (!sessionStarted) {
            sessionId = PyzeUtils.generateSessionId();
            sessionStarted = true;
            reset();
            sessionStartTime = System.currentTimeMillis();
            if (!firstLaunch) {
                AppContextHolder.recordSessionEvent("r");
            } else {
                firstLaunch = false;
            }
            int totalSessions = PreferenceStore.getInstance().getInt("totalSessionCount", 0);
            HashMap<String, Object> metaData = new HashMap<>();
            metaData.put("count", ++totalSessions);
            EventLogger.logEvent("SESSION START", metaData);
            PreferenceStore.getInstance().putInt("totalSessionCount", totalSessions);
        }

        resumeTime = System.currentTimeMillis();
        resumeTimes.put(scNameWithHash, resumeTime);
        // Counts resumes per class name, not per instance.
        if (screenCounts.containsKey(screenName)) {
            screenCounts.put(screenName, screenCounts.get(screenName) + 1);
        } else {
            screenCounts.put(screenName, 1);
        }


    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleState = 4;
        String screenName = activity.getLocalClassName();
        pauseTime = System.currentTimeMillis();


        String scNameWithHash = screenName + activity.hashCode();

        // A pause with no recorded resume for this instance changes nothing, including
        // screenFlowCount.
        if (resumeTimes.containsKey(scNameWithHash)) {
            Double screenResumeTime = resumeTimes.get(scNameWithHash);

            if (screenResumeTime != null) {
                // For example, a resume at 10,000 ms and a pause at 13,500 ms give 3.5 seconds.
                double differenceTime = (pauseTime - screenResumeTime) / 1000d;

                if (differenceTime > Constants.MAX_SCREEN_TIME_SECONDS) {
                    // Cap the screen time when it exceeds the limit.
                    differenceTime = Constants.CAPPED_SCREEN_TIME_SECONDS;
                }

                String diffTimeString = PyzeUtils.formatDouble(differenceTime, 1);

                String screenFlow;
                // Only the first 8 paired pauses of a session reach the persisted flow; the times
                // below keep accumulating after that.
                if (screenFlowCount < 8) {
                    screenFlow = PreferenceStore.getInstance().getString("screenFlow", "");
                    // Each entry is FLOW_SEPARATOR, name, ITEM_SEPARATOR and the one-decimal time,
                    // so the stored string begins with a separator.
                    screenFlow = screenFlow + Constants.FLOW_SEPARATOR + screenName + Constants.ITEM_SEPARATOR + diffTimeString;
                    PreferenceStore.getInstance().putString("screenFlow", screenFlow);
                }

                if (screenTimes.containsKey(screenName)) {
                    double oldValue = screenTimes.get(screenName);
                    double newValue = oldValue + differenceTime;
                    screenTimes.put(screenName, newValue);
                } else {
                    screenTimes.put(screenName, differenceTime);
                }

                totalScreenTime += differenceTime;
                PyzeLog.info("totalAggregateScreenFlowTime " + totalScreenTime);
            }

            // Removing the entry stops a repeated pause without a new resume from adding time
            // again.
            resumeTimes.remove(scNameWithHash);
            screenFlowCount++;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleState = 5;

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        lifecycleState = 6;
    }

    @Override
    public void onTrimMemory(int level) {

        // Ends the session only when the last activity callback was a stop and the trim level
        // shows the UI hidden, so the next resume starts a new session.
        if (lifecycleState == 5 && level >= TRIM_MEMORY_UI_HIDDEN) {
            sessionStarted = false;
            AppContextHolder.recordSessionEvent("b");
            sessionEventCount = 0;
            sessionEventTotal = 0;
            screenFlowCount = 0;
            // The screen maps are left as they are here; onActivityResumed resets them when the
            // next session starts.
            AppContextHolder.clearSessionEvents();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }
}
