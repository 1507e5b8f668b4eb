/*
 * Per-message bookkeeping for an in-app message, including its read state.
 */
package com.valravik.android.inapp.dto;

public class Metadata {
    public boolean isRead;
    public String title;
    public String mid;
    public String cid;
}
