// Stand-in for Google Analytics' GoogleAnalytics: sends nothing, keeps its state so a run can see it.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    // Last value given to setAppOptOut.
    public boolean appOptOut;
    // Every tracker made by newTracker, oldest first.
    public final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics() {
    }

    // One shared instance, whatever the context.
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    // Nothing is reported.
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
