// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry serves: nothing is sent to Google; each hit goes to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Hits are logged at once, so there is no dispatch period to keep. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
