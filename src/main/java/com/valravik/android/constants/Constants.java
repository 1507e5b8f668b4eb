package com.valravik.android.constants;

/**
 * Separators of the flows that SessionManager stores and sends, and the screen time cap.
 */
public class Constants {
    // Between a screen's name and its count or seconds, and between the pairs of "sc" and "st".
    public static final String ITEM_SEPARATOR = ",";
    // Before each entry of the stored screen and event flows.
    public static final String FLOW_SEPARATOR = ";";
    // A screen shown longer than this is counted as CAPPED_SCREEN_TIME_SECONDS.
    public static final int MAX_SCREEN_TIME_SECONDS = 1800;
    /**
     * Equal to the limit, so a capped screen counts exactly as the longest uncapped one.
     */
    public static final int CAPPED_SCREEN_TIME_SECONDS = 1800;
}
