package com.valravik.android.service;

import com.valravik.android.AppContextHolder;
import com.valravik.android.PyzeUtils;

/**
 * The collector's URLs, all under the base URL that the app gives in its manifest meta-data.
 */
public class ServiceUrls {
    public static final String BASE_URL_KEY = "com.valravik.android.COLLECTOR_URL";

    private static String getBaseUrl() {
        String base = PyzeUtils.getMetaData(AppContextHolder.getContext(), BASE_URL_KEY);
        // Adds a missing trailing slash, so bases "x" and "x/" both give "x/e" for code "e".
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Each message code ("t", "e", "n", "r", "b") is posted to its own path.
     */
    public static String getPostUrl(String code) {
        return getBaseUrl() + code;
    }

    public static String getInAppMessagesUrl() {
        return getBaseUrl() + "inapp";
    }
}
