// Stand-in for Google Analytics (Play services) Tracker: no server, hits are logged and kept.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> kept = new LinkedHashMap<String, String>(hit);
        // Unlike the real Tracker, this overrides a hit's own &cd.
        if (screenName != null) {
            kept.put("&cd", screenName);
        }
        Log.d("Tracker", trackingId + " " + kept);
        hits.add(kept);
    }

    /** Every hit sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
