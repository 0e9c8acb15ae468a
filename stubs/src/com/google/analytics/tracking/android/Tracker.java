/*
 * Stand-in for Google Analytics v3's tracker: keeps the fields that are set and logs each hit, with
 * the tracking id, under the tag GAv3 instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(fields);
        params.putAll(hit);
        Log.i("GAv3", trackingId + " " + params);
    }
}
