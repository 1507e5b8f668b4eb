/*
 * Talks to the in-app messaging service over HTTP POST and logs failures rather than throwing
 * them. postDeviceInfo sends a JSON description of the device and app to a caller-supplied URL.
 * sendDisplayEvent reports that an in-app message was shown by adding attributes to the base event
 * JSON and handing it to PyzePost. fetchMessages posts the app keys to the in-app messages URL and
 * turns the reply into Message objects with optional template styling, buttons and metadata. The
 * methods share no state.
 */
package com.valravik.android.inapp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valravik.android.AppContextHolder;
import com.valravik.android.PyzeUtils;
import com.valravik.android.inapp.dto.Button;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.TemplateData;
import com.valravik.android.logging.PyzeLog;
import com.valravik.android.payload.EventMessage;
import com.valravik.android.service.PostResult;
import com.valravik.android.service.ServiceUrls;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.storage.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppClient {
    /**
     * Does nothing without a context or a network connection. The response body is never read: a
     * status other than 200 is only logged, and IO or JSON errors only print a stack trace.
     */
    public static void postDeviceInfo(final Context context, final String tokenUrl) {
        try {
            // The passed context is used only for this network check; every field below is read
            // through AppContextHolder's context instead.
            if (context != null && PyzeUtils.isNetworkAvailable(context)) { // Check internet connection
                HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                JSONObject obj = new JSONObject();
                obj.put("osVersion", PyzeUtils.getOsVersion());
                obj.put("osName", PyzeUtils.getOsName());
                obj.put("appVersion", PyzeUtils.getAppVersion(AppContextHolder.getContext()));
                obj.put("appName", PyzeUtils.getAppName(AppContextHolder.getContext()));
                obj.put("bundleVersion", PyzeUtils.getBundleVersion(AppContextHolder.getContext()));
                obj.put("bundle", AppContextHolder.getContext().getPackageName());
                obj.put("model", PyzeUtils.encodeValue(Build.MODEL));
                obj.put("timestamp", PyzeUtils.getTimestamp());
                obj.put("uniqueId", PyzeUtils.getDeviceId(AppContextHolder.getContext()));
                obj.put("deviceLocalTime", PyzeUtils.getLocalDeviceTime());
                // HttpURLConnection throws a ProtocolException from getOutputStream unless output
                // is enabled first.
                connection.setDoOutput(true);
                PrintWriter printWriter = new PrintWriter(connection.getOutputStream());
                printWriter.print(obj.toString());
                printWriter.flush();
                printWriter.close();
                // getResponseCode completes the exchange, so the body must be fully written and
                // the writer closed before this call.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    PyzeLog.info("Looks Like server responded with status code! " + responseCode);
                }
            }
        } catch (IOException | JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Sends nothing when messageId is empty or no application context is held yet. Errors are
     * reported through the callback or logged; none are thrown.
     */
    public static void sendDisplayEvent(String messageId, String campaignId, final String action) {
        try {
            Context context = AppContextHolder.getContext();
            if (TextUtils.isEmpty(messageId) || context == null) {
                return;
            }
            JSONObject properties = new JSONObject();
            JSONObject campaign = new JSONObject();
            // Only messageId passes through encodeValue; campaignId and action are stored as
            // given.
            campaign.put("messageId", PyzeUtils.encodeValue(messageId));
            campaign.put("campaignId", campaignId);
            properties.put("action", action);
            properties.put("campaign", campaign);
            EventMessage message = EventMessage.getInstance(context, "event");
            // The event name and the attributes object are layered onto the common event JSON, so
            // the server receives the usual envelope plus {"action": ..., "campaign":
            // {"messageId": ..., "campaignId": ...}}.
            JSONObject json = message.toJson(context);
            json.put("event", "In-App Displayed");
            json.put("attributes", properties);
            PyzePost.post(context, "n", json, new PyzePost.PostCallback() {
                @Override
                public void onResult(PostResult result) {
                    if (result == null || result.hasError()) {
                        PyzeLog.warn("Some problem occured. Please follow the setup instructions.");
                    } else {
                        // Only a successful post stores the current time under "n-msSince1970"; a
                        // null or failed result leaves the stored time unchanged.
                        PreferenceStore.getInstance().putLong("n-msSince1970", System.currentTimeMillis());
                        if (result.getStatusCode() > 0) {
                            PyzeLog.info("In App acknowledge success for action: " + action + " status code:" + result.getStatusCode());
                        }
                    }
                }
            }, false);
        } catch (JSONException e) {
            PyzeLog.error("Error while saving device traits", e);
        }
    }

    /**
     * Returns null when there is no context, no network, a status other than 200, an empty body, a
     * result other than "OK", an empty payloadlist, or an IO or JSON error before the array is
     * allocated. Otherwise it returns one Message per payloadlist item, in server order.
     */
    public Message[] fetchMessages(Context context, String pak, String paid, String paid2) {
        if (context == null) {
            return null;
        }
        Message[] result = null;
        try {
            if (!PyzeUtils.isNetworkAvailable(context)) { // Check internet connection.
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(ServiceUrls.getInAppMessagesUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            JSONObject obj = new JSONObject();
            obj.put("paid", paid);
            obj.put("paid2", paid2);
            obj.put("pak", pak);
            connection.setDoOutput(true);
            PrintWriter printWriter = new PrintWriter(connection.getOutputStream());
            printWriter.print(obj.toString());
            printWriter.flush();
            printWriter.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                JSONObject response = PyzeUtils.readJson(in);
                if (response != null) {
                    try {
                        // Both "payloadlist" and "result" are required. If either is missing,
                        // getJSONArray or getString throws and the inner catch logs the error.
                        JSONArray array = response.getJSONArray("payloadlist");
                        String resultStatus = response.getString("result");
                        // For example, {"result":"OK","payloadlist":[item]} gives a one-element
                        // array, while "result":"OK" with an empty list still returns null.
                        if (TextUtils.equals(resultStatus, "OK") && array.length() > 0) {
                            result = new Message[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                Message message = new Message();
                                JSONObject data = array.getJSONObject(i);
                                message.title = data.getString("title");
                                message.body = data.getString("msg");
                                message.templateId = data.getString("templateId");

                                // templateData arrives as a JSON string inside the item, so it is
                                // parsed a second time. The three colour keys below are required,
                                // and imageSourceURL and buttons are optional.
                                String templateData = data.getString("templateData");
                                if (!TextUtils.isEmpty(templateData)) {
                                    JSONObject templateJson = new JSONObject(templateData);
                                    TemplateData template = new TemplateData();
                                    template.titleColor = templateJson.getString("titleColor");
                                    template.msgColor = templateJson.getString("msgColor");
                                    template.canvasBackgroundColor = templateJson.getString("canvas_bgColor");
                                    PyzeLog.info(template.titleColor + " " + template.msgColor);
                                    if (templateJson.has("imageSourceURL")) {
                                        template.imageUrl = templateJson.getString("imageSourceURL");
                                        PyzeLog.info("Image URL found: " + template.imageUrl);
                                    }
                                    if (templateJson.has("buttons")) {
                                        // The list is created whenever the key is present, so an
                                        // empty "buttons" array gives an empty list rather than
                                        // null.
                                        template.buttons = new ArrayList<>();
                                        JSONArray buttonsJson = templateJson.getJSONArray("buttons");
                                        if (buttonsJson.length() > 0) {
                                            for (int j = 0; j < buttonsJson.length(); j++) {
                                                // Each button is a positional array [title, action,
                                                // backgroundColor, titleColor]. Empty arrays are
                                                // skipped, elements past index 3 are ignored, and
                                                // shorter arrays leave later fields unset. For
                                                // example, ["OK","close"] sets only the title and
                                                // the action.
                                                JSONArray buttonValues = buttonsJson.getJSONArray(j);
                                                if (buttonValues.length() > 0) {
                                                    Button button = new Button();
                                                    for (int k = 0; k < buttonValues.length(); k++) {
                                                        if (k == 0) {
                                                            button.title = buttonValues.getString(k);
                                                        } else if (k == 1) {
                                                            button.action = buttonValues.getString(k);
                                                        } else if (k == 2) {
                                                            button.backgroundColor = buttonValues.getString(k);
                                                        } else if (k == 3) {
                                                            button.titleColor = buttonValues.getString(k);
                                                        }
                                                    }
                                                    template.buttons.add(button);
                                                }
                                            }
                                        }
                                    }
                                    message.templateData = template;
                                }
                                // Every fetched message starts unread. The metadata title repeats
                                // the item title, and mid and cid are required keys.
                                Metadata metadata = new Metadata();
                                metadata.isRead = false;
                                metadata.title = data.getString("title");
                                metadata.mid = data.getString("mid");
                                metadata.cid = data.getString("cid");
                                message.metadata = metadata;
                                result[i] = message;
                            }
                        }
                    } catch (JSONException e) {
                        PyzeLog.error("###", "Json parsing error!");
                    }
                } else {
                    PyzeLog.error("###", "Server responded with empty response!");
                }

            } else {
                PyzeLog.error("###", "Looks Like server responded with status code! " + responseCode);
            }
        } catch (IOException | JSONException e) {

            e.printStackTrace();
        }

        return result;
    }
}
