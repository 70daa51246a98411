// Stand-in for the Google Analytics tracker: the analytics service can't be reached here,
// so hits are logged instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;

    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>();
        if (hit != null) {
            copy.putAll(hit);
        }
        if (screenName != null && !copy.containsKey("screenName")) {
            copy.put("screenName", screenName);
        }
        Log.d(TAG, trackingId + " hit: " + copy);
    }
}
