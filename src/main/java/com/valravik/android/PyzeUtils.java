/*
 * Static helpers that gather device, app and network facts for message payloads, read the app's
 * manifest meta-data, make and keep ids, and read response bodies as JSON. Ids that must last
 * across launches are kept in PreferenceStore, while message and session ids are fresh random
 * UUIDs on each call. Network state comes from NetworkUtils, so anything but "none" counts as
 * available.
 */
package com.valravik.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.valravik.android.storage.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeUtils {
    /** The manifest meta-data key of the app key. */
    public static final String APP_KEY = "com.valravik.android.APP_KEY";
    private static final String LIBRARY = "valravik-android";
    private static final String LIBRARY_VERSION = "1.0.0";

    public static boolean isNetworkAvailable(Context context) {
        return !"none".equals(NetworkUtils.getReachability(context));
    }

    /** The device's local time, with its offset from UTC. */
    public static String getLocalDeviceTime() {
        // Locale.US keeps the digits ASCII whatever the device locale, and Z appends the offset as
        // +hhmm or -hhmm.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Made from ANDROID_ID, or from this install's id where the device has none.
     */
    public static UUID getDeviceId(Context context) {
        // When ANDROID_ID is null, the stored install id takes its place; nameUUIDFromBytes makes
        // a name-based UUID, so the same string always yields the same UUID.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = getAppInstanceId(context);
        }
        return UUID.nameUUIDFromBytes(androidId.getBytes());
    }

    public static Long getNumericDeviceId(Context context) {
        // Masking with Long.MAX_VALUE clears the sign bit, so the result is the UUID's high 64
        // bits as a value from 0 to Long.MAX_VALUE; e.g. high bits 0x8000000000000001 give 1.
        return getDeviceId(context).getMostSignificantBits() & Long.MAX_VALUE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsName() {
        return "android";
    }

    /**
     * Null when the package manager does not know this package, so the two callers below fall back
     * to null and 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getBundleVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** A value of the app's manifest meta-data, or null. */
    public static String getMetaData(Context context, String key) {
        // GET_META_DATA is needed for metaData to be filled; a missing bundle or key yields null
        // rather than an error.
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, APP_KEY);
    }

    public static String encodeValue(String value) {
        try {
            // Java requires every platform to support UTF-8, so the raw-value fallback is not
            // reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** The body as a JSON object, or null when it is empty. */
    public static JSONObject readJson(InputStream in) throws IOException, JSONException {
        // Reads the stream to its end in 4 KB chunks and closes it; a body of only whitespace
        // counts as empty and yields null rather than a parse error.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        String body = out.toString("UTF-8").trim();
        return body.isEmpty() ? null : new JSONObject(body);
    }

    private static String getStoredId(String key) {
        // The first call for a key makes a random UUID and stores it, and later calls return the
        // stored one, so each key keeps a single id.
        String id = PreferenceStore.getInstance().getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceStore.getInstance().putString(key, id);
        }
        return id;
    }

    public static String getAppInstanceId(Context context) {
        return getStoredId("appInstanceId");
    }

    public static String getAppInstanceId2(Context context) {
        return getStoredId("appInstanceId2");
    }

    /**
     * A new random UUID on every call, unlike the stored ids above.
     */
    public static String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    public static String formatDouble(double value, int decimals) {
        // Builds a pattern such as "%.2f"; e.g. formatDouble(3.14159, 2) gives "3.14", and
        // Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    public static boolean isRooted(Context context) {
        // A build signed with test keys, or an su binary at any of three common paths, counts as
        // rooted; the first match returns true.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getLibrary() {
        return LIBRARY + "/" + LIBRARY_VERSION;
    }

    public static String getUserAgent(Context context) {
        // The result reads as "valravik-android/1.0.0 (Linux; Android <release>; <model>)".
        return getLibrary() + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static WifiInfo getWifiInfo(Context context) {
        // The Wi-Fi service is taken from the application context; when the service is missing
        // this returns null, and the SSID and BSSID getters then return null too.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static String getWifiSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getSSID();
    }

    public static String getWifiBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }
}
