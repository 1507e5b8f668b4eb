/*
 * Looks up the device advertising ID on an AsyncTask worker thread and delivers the outcome to a
 * listener through onPostExecute, which AsyncTask runs on the main thread. The listener always
 * receives a call, with null whenever the ID cannot be read or ad tracking is limited.
 */
package com.valravik.android.logging;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Utility class for fetching the advertising id on a background thread.
 */
public class AdvertisingIdFetcher {

    public interface AdvertisingIdListener {
        void onAdIdReady(String adId);
    }

    /**
     * Returns at once. The task holds the context until it finishes, and execute must be called
     * from the main thread.
     */
    public static void fetchAdvertisingId(Context context, AdvertisingIdListener listener) {
        AdvertisingIdTask task = new AdvertisingIdTask(context, listener);
        task.execute();
    }

    /**
     * Runs doInBackground off the main thread; the params are passed through and ignored by
     * fetchAdId.
     */
    private static class AdvertisingIdTask extends AsyncTask<String, String, String> {
        private Context context;
        private AdvertisingIdListener listener;

        public AdvertisingIdTask(Context context, AdvertisingIdListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchAdId(params);
        }

        @Override
        protected void onPostExecute(String adId) {
            deliverId(adId);
        }

        /**
         * Returns null when the classes are absent, when isGooglePlayServicesAvailable(context) is
         * not 0, when ad tracking is limited, or on any exception.
         */
        protected String fetchAdId(String... params) {
            String advertId = null;
            try {
                // Fails early when the Play Services classes are missing
                Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context) == 0) {
                    // Runs on the worker thread because getAdvertisingIdInfo blocks.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                    if (idInfo.isLimitAdTrackingEnabled()) {
                        return null;
                    }
                    advertId = idInfo.getId();
                }
            } catch (Exception e) {
                PyzeLog.info("Advertising ID cannot be accessed");
            }

            return advertId;
        }

        protected void deliverId(String adId) {
            super.onPostExecute(adId);
            // A null listener would throw here, on the main thread.
            this.listener.onAdIdReady(adId);
        }
    }
}
