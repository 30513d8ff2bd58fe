/*
 * Stand-in for a Google Analytics tracker: it logs each hit it is sent, with the hit's fields.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /**
     * The hit is only logged here; the library sends it to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit " + hit);
    }
}
