// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry serves: a tracker that writes each hit, with its tracking id, to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit tid=" + mTrackingId + " screen=" + mScreenName + " " + params);
    }
}
