/*
 * Tests InAppClient against the collector. It posts device info, sends a display event under "/n"
 * and remembers it in "n-msSince1970". It also fetches in-app messages, which must come back
 * parsed with template data and buttons, or as null when offline, on an error status or on a
 * result other than OK. Error cases point the app at a fixed-answer server instead.
 */
package com.valravik.android.inapp;

import static com.valravik.android.TestSupport.app;
import static com.valravik.android.TestSupport.await;
import static com.valravik.android.TestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valravik.android.AppContextHolder;
import com.valravik.android.PyzeUtils;
import com.valravik.android.TestSupport;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class InAppClientTest extends TestSupport {
    @Override
    protected JSONObject messages() throws Exception {
        // Template for m1. The first button array gives title, action, a color and the title
        // color, as the fetch test reads them; the second gives only a title, and the third is
        // empty.
        JSONObject template = new JSONObject().put("titleColor", "#000000").put("msgColor", "#333333")
                .put("canvas_bgColor", "#FFFFFF").put("imageSourceURL", "http://127.0.0.1/banner.png")
                .put("buttons", new JSONArray().put(new JSONArray("['OK','dismiss','#0055AA','#FFFFFF']"))
                        .put(new JSONArray("['Later']")).put(new JSONArray()));
        // m2 has an empty templateData, which the fetch turns into a null templateData.
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("mid", "m1").put("cid", "c1").put("title", "Hello").put("msg", "Body")
                        .put("templateId", "banner").put("templateData", template))
                .put(new JSONObject().put("mid", "m2").put("cid", "c2").put("title", "Plain").put("msg", "Text")
                        .put("templateId", "text").put("templateData", ""));
        // Messages under another app key must not come back for APP_KEY.
        return new JSONObject().put(TestSupport.APP_KEY, messages)
                .put("other-app", new JSONArray().put(new JSONObject().put("mid", "m9")));
    }

    @Before
    public void setUp() {
        // With "installed" already true, the start below posts no install event, as StartTest
        // shows, so the collector holds only this test's posts.
        PreferenceStore.getInstance().putBoolean("installed", true);
        AppContextHolder.start(app());
    }

    private Message[] fetch(String appKey) {
        // The fetch returns its result directly, so these tests assert without await.
        return new InAppClient().fetchMessages(app(), appKey, "paid", "paid2");
    }

    private String url(int port, String path) {
        return "http://127.0.0.1:" + port + path;
    }

    @Test
    public void deviceInfoIsPostedToTheGivenUrlOnlyWhenOnline() throws Exception {
        // The count is checked at once with no await, so the post completes before postDeviceInfo
        // returns.
        InAppClient.postDeviceInfo(app(), url(collector.getPort(), "/device"));
        assertEquals(1, received(collector, "/device").size());
        JSONObject info = received(collector, "/device").get(0).json;
        assertEquals("android", info.getString("osName"));
        assertEquals(PyzeUtils.getOsVersion(), info.getString("osVersion"));
        assertEquals(PyzeUtils.getDeviceId(app()).toString(), info.getString("uniqueId"));
        assertTrue(info.has("appName") && info.has("bundleVersion") && info.has("timestamp") && info.has("deviceLocalTime"));

        // A null context and then an offline network must both post nothing, so the count stays 1.
        InAppClient.postDeviceInfo(null, url(collector.getPort(), "/device"));
        TestSupport.setOnline(false);
        InAppClient.postDeviceInfo(app(), url(collector.getPort(), "/device"));
        assertEquals(1, received(collector, "/device").size());
    }

    @Test
    public void displayEventIsAcknowledgedAndRemembered() throws Exception {
        // The timestamp is stored only after a successful reply (see the next test), so awaiting
        // it waits for the "/n" post.
        InAppClient.sendDisplayEvent("m1", "c1", "clicked");
        assertTrue(await(() -> PreferenceStore.getInstance().getLong("n-msSince1970", 0L) > 0));
        JSONObject sent = received(collector, "/n").get(0).json;
        assertEquals("In-App Displayed", sent.getString("event"));
        JSONObject attributes = sent.getJSONObject("attributes");
        assertEquals("clicked", attributes.getString("action"));
        assertEquals("m1", attributes.getJSONObject("campaign").getString("messageId"));
        assertEquals("c1", attributes.getJSONObject("campaign").getString("campaignId"));

        // An empty message id sends nothing, so only the first event reaches "/n".
        InAppClient.sendDisplayEvent("", "c1", "clicked");
        TestSupport.settle();
        assertEquals(1, received(collector, "/n").size());
    }

    @Test
    public void displayEventAnsweredWithAnErrorIsNotRemembered() throws Exception {
        // A server answering 500 to everything; waiting until it has answered and then settling
        // lets the client handle the reply before the check.
        HttpServer failing = TestSupport.answering(500, "");
        TestSupport.pointAt(url(failing.getAddress().getPort(), "/"));
        InAppClient.sendDisplayEvent("m1", "c1", "shown");
        assertTrue(await(() -> TestSupport.answered.get() > 0));
        TestSupport.settle();
        failing.stop(0);
        // getLong returns a Long, so the expected value is boxed for assertEquals(Object, Object).
        assertEquals(Long.valueOf(0L), PreferenceStore.getInstance().getLong("n-msSince1970", 0L));
    }

    @Test
    public void fetchReturnsTheAppKeysMessagesWithTemplatesAndButtons() {
        Message[] messages = fetch(TestSupport.APP_KEY);
        assertEquals(2, messages.length);
        assertEquals("Hello", messages[0].title);
        assertEquals("Body", messages[0].body);
        assertEquals("m1", messages[0].metadata.mid);
        assertEquals("c1", messages[0].metadata.cid);
        // canvas_bgColor is read into canvasBackgroundColor and imageSourceURL into imageUrl.
        assertEquals("#FFFFFF", messages[0].templateData.canvasBackgroundColor);
        assertEquals("http://127.0.0.1/banner.png", messages[0].templateData.imageUrl);
        // Three button arrays give two buttons: the empty one is dropped, and the title-only one
        // has a null action.
        assertEquals(2, messages[0].templateData.buttons.size());
        assertEquals("dismiss", messages[0].templateData.buttons.get(0).action);
        assertEquals("#FFFFFF", messages[0].templateData.buttons.get(0).titleColor);
        assertEquals("Later", messages[0].templateData.buttons.get(1).title);
        assertNull(messages[0].templateData.buttons.get(1).action);
        assertNull(messages[1].templateData);
        assertEquals("m2", messages[1].metadata.mid);
        // An unknown key gets an empty payload list from the collector, and the fetch gives null,
        // not an empty array.
        assertNull(fetch("no-messages-app"));
    }

    @Test
    public void fetchGivesNullOfflineOnAnErrorStatusOrAResultOtherThanOk() throws Exception {
        // A 200 status with result FAIL gives null even though the list holds a message.
        HttpServer notOk = TestSupport.answering(200, "{\"result\":\"FAIL\",\"payloadlist\":[{\"mid\":\"m1\"}]}");
        TestSupport.pointAt(url(notOk.getAddress().getPort(), "/"));
        assertNull(fetch(TestSupport.APP_KEY));
        notOk.stop(0);

        // A 503 status with an OK result also gives null, so both the status and the result are
        // checked.
        HttpServer failing = TestSupport.answering(503, "{\"result\":\"OK\",\"payloadlist\":[]}");
        TestSupport.pointAt(url(failing.getAddress().getPort(), "/"));
        assertNull(fetch(TestSupport.APP_KEY));
        failing.stop(0);

        TestSupport.pointAt(url(collector.getPort(), "/"));
        // Going offline gives null even with the working collector as the base URL.
        TestSupport.setOnline(false);
        assertNull(fetch(TestSupport.APP_KEY));
    }
}
