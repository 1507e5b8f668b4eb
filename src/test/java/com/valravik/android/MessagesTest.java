/*
 * Checks the JSON that the three message builders produce: the shared context keys, the user id,
 * the app key and the message id, and which messages carry the session id. It also checks that
 * per-event properties do not leak into the next event, and that location is read afresh on each
 * build and only with permission. The first test starts the library and drives an Activity through
 * Robolectric so that a session exists.
 */
package com.valravik.android;

import static com.valravik.android.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.valravik.android.payload.EventMessage;
import com.valravik.android.payload.InstalledEvent;
import com.valravik.android.payload.TraitsMessage;
import com.valravik.android.session.SessionManager;
import com.valravik.android.storage.PreferenceStore;

import collector.Collector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends TestSupport {
    /**
     * Every one of these keys must be present under "context" in each message type, even when its
     * value is empty, as location is without permission.
     */
    private static final String[] CONTEXT_KEYS = {"application", "device", "locale", "location", "network", "os",
            "screen", "timezone", "userAgent"};

    @Test
    public void messagesCarryContextIdsUserAndSession() throws Exception {
        AppContextHolder.start(app());
        // The user id is read from this preference key, so setting it before the builds makes all
        // three messages carry "user-7".
        PreferenceStore.getInstance().putString("~uid", "user-7");
        // The Activity is set up after start registered SessionManager with the app, and the
        // session id read next is the one that the event and traits messages must carry.
        Robolectric.buildActivity(Activity.class).setup();
        String sessionId = SessionManager.getInstance().getSessionId();

        JSONObject event = EventMessage.getInstance(app(), "event").toJson(app());
        JSONObject traits = TraitsMessage.getInstance(app()).toJson(app());
        JSONObject installed = InstalledEvent.getInstance(app()).toJson(app());
        for (JSONObject message : new JSONObject[] {event, traits, installed}) {
            for (String key : CONTEXT_KEYS) {
                assertTrue(key, message.getJSONObject("context").has(key));
            }
            assertEquals("user-7", message.getString("userId"));
            assertEquals(TestSupport.APP_KEY, message.getString("appKey"));
            assertNotNull(message.getString("messageId"));
        }
        assertEquals("traits", traits.getString("type"));
        assertEquals(sessionId, event.getString("sessionId"));
        assertEquals(sessionId, traits.getString("sessionId"));
        // Unlike event and traits, the install message must omit sessionId even while a session is
        // open.
        assertFalse(installed.has("sessionId"));
        // Each getInstance build gets a fresh messageId, so two messages of the same type are
        // still told apart.
        assertNotEquals(event.getString("messageId"), EventMessage.getInstance(app(), "event").toJson(app()).getString("messageId"));
        assertNotEquals(traits.getString("messageId"), TraitsMessage.getInstance(app()).toJson(app()).getString("messageId"));
        assertNotEquals(installed.getString("messageId"), InstalledEvent.getInstance(app()).toJson(app()).getString("messageId"));
    }

    @Test
    public void eventPropertiesAppearOnlyWhenSetAndNotInTheNextEvent() throws Exception {
        EventMessage message = EventMessage.getInstance(app(), "event");
        assertFalse(message.toJson(app()).has("properties"));
        // Properties set on one message show in its own JSON, but a new getInstance starts without
        // them, so nothing carries over to the next event.
        message.getProperties().put("level", 3);
        assertEquals(3, message.toJson(app()).getJSONObject("properties").getInt("level"));
        assertFalse(EventMessage.getInstance(app(), "event").toJson(app()).has("properties"));
    }

    @Test
    public void locationIsReadOnEachMessageOnlyWhereTheAppMayReadIt() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.9);
        location.setLongitude(10.7);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        EventMessage message = EventMessage.getInstance(app(), "event");
        // Without a location permission the location object is present but empty, even though a
        // GPS fix is available.
        assertEquals(0, message.toJson(app()).getJSONObject("context").getJSONObject("location").length());

        // Coarse permission alone is enough, and the same message object now reads the fix, so
        // location is looked up at each toJson rather than when the message was made.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject read = message.toJson(app()).getJSONObject("context").getJSONObject("location");
        assertEquals(59.9, read.getDouble("latitude"), 0.0001);
        assertEquals(10.7, read.getDouble("longitude"), 0.0001);
    }
}
