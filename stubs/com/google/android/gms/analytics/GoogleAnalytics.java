/*
 * Stand-in for the Google Analytics service: its trackers log the hits they are sent (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * This stub ignores configResId, unlike the library, which reads tracker settings from that
     * XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
