/*
 * Stand-in for Google Analytics (play-services-analytics, not served): hands out trackers whose
 * hits go nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The tracking id is ignored here.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
