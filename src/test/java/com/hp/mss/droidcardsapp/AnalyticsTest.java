/*
 * Checks that DroidCardApp.sendEvent reaches Google Analytics only after consent is stored and
 * applied, and stops again once the applications setting is turned off. The test compares tracker
 * counts before and after, so it tolerates trackers that earlier tests left in the shared
 * GoogleAnalytics instance.
 */
package com.hp.mss.droidcardsapp;

import static com.hp.mss.droidcardsapp.TestSupport.acceptConsent;
import static com.hp.mss.droidcardsapp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AnalyticsTest {
    private final GoogleAnalytics analytics = GoogleAnalytics.getInstance(app());

    @Test
    public void eventsGoThroughOneTrackerOnlyWhileConsentedAndAllowed() {
        int trackers = analytics.trackers.size();
        // Before consent the app is opted out, so an event must neither record a hit nor create a
        // tracker.
        assertTrue(analytics.appOptOut);
        DroidCardApp.sendEvent("Category", "Select", "Dropped");
        assertEquals(trackers, analytics.trackers.size());

        acceptConsent();
        DroidCardApp.applyDataCollectionSettings(app());
        assertFalse(analytics.appOptOut);
        // Applying consent opts in and adds exactly one tracker, which starts with no hits.
        assertEquals(trackers + 1, analytics.trackers.size());
        Tracker tracker = analytics.trackers.get(trackers);
        assertTrue(tracker.hits.isEmpty());

        DroidCardApp.sendEvent("Category", "Select", "Birthday");
        // This is the tracker's own list object, so the later size check also sees any hit that
        // the last event would add.
        List<Map<String, String>> hits = tracker.hits;
        assertEquals(1, hits.size());
        assertEquals("Category", hits.get(0).get("category"));
        assertEquals("Select", hits.get(0).get("action"));
        assertEquals("Birthday", hits.get(0).get("label"));

        // Turns off the applications setting in the same preferences file that stores consent.
        // Applying it must opt out again without removing the tracker, and the third event must
        // add no hit.
        app().getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("DataUsageSettings.AllowApplications", false).commit();
        DroidCardApp.applyDataCollectionSettings(app());
        assertTrue(analytics.appOptOut);
        DroidCardApp.sendEvent("Category", "Select", "Thanks");
        assertEquals(1, hits.size());
        assertEquals(trackers + 1, analytics.trackers.size());
    }
}
