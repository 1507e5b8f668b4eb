package com.valravik.android.service.client;

import android.content.Context;
import android.os.AsyncTask;

import com.valravik.android.PyzeUtils;
import com.valravik.android.logging.PyzeLog;
import com.valravik.android.service.PostResult;
import com.valravik.android.service.ServiceUrls;
import com.valravik.android.storage.PendingData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts one message to the collector under its code, off the main thread.
 */
public class PyzePost {

    public interface PostCallback {
        void onResult(PostResult result);
    }

    /**
     * Orders records saved in the same millisecond; changed only under saveRecord's lock, and back
     * to 0 in a new process.
     */
    private static int sequence = 0;

    /**
     * The callback, when there is one, gets the result on the main thread. fromQueue is true when
     * the payload comes from the PendingData queue; otherwise a message that gets no answer, or
     * finds no network, is queued under its code for the next sync.
     */
    public static void post(final Context context, final String code, final JSONObject payload,
                            final PostCallback callback, final boolean fromQueue) {
        // doInBackground runs off the main thread and onPostExecute on it, so the callback needs
        // the main looper to run.
        new AsyncTask<Void, Void, PostResult>() {
            @Override
            protected PostResult doInBackground(Void... params) {
                PostResult result = send(context, code, payload);
                // Only status 0 (no network or an I/O failure) is queued; an HTTP error such as
                // 500 is not. Posts from the queue are never queued again, so they are not stored
                // twice.
                if (result.getStatusCode() == 0 && !fromQueue) {
                    saveRecord(context, code, payload);
                }
                return result;
            }

            @Override
            protected void onPostExecute(PostResult result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    private static PostResult send(Context context, String code, JSONObject payload) {
        // Offline gives 0 without trying, so the caller queues it like a failed connection.
        if (!PyzeUtils.isNetworkAvailable(context)) {
            return new PostResult(0);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ServiceUrls.getPostUrl(code)).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // UTF-8 bytes, matching the declared charset.
            out.write(payload.toString().getBytes("UTF-8"));
            out.close();
            // Any HTTP status comes back as is; only I/O errors become 0.
            int status = connection.getResponseCode();
            connection.disconnect();
            return new PostResult(status);
        } catch (IOException e) {
            PyzeLog.warn("Post of " + code + " failed: " + e);
            return new PostResult(0);
        }
    }

    /**
     * Queues the payload as a PendingData record of this code, for PendingData.startSync to send.
     */
    public static synchronized void saveRecord(Context context, String code, JSONObject payload) {
        PendingData record = new PendingData();
        record.setType(code);
        record.setTimestamp(System.currentTimeMillis());
        // Post-increment: the first record of a process gets 0.
        record.setSequence(sequence++);
        record.setData(payload.toString());
        PendingData.saveRecord(context, record);
    }
}
