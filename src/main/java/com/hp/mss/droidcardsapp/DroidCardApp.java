/*
 * Sets up app-wide state when the process starts and ties analytics to the user's data-usage
 * choices. onCreate reads the debuggable flag, builds DataUsageSettings and gets the
 * GoogleAnalytics singleton, then applies the data-collection settings, which read all three. The
 * one static tracker is created or dropped by applyDataCollectionSettings and is shared with
 * sendEvent and with PrintUtil; sendEvent does nothing while it is null. Activities reach the
 * settings, and apply them again after a change, through the static Context helpers, which cast
 * the application context to this class.
 */
package com.hp.mss.droidcardsapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hp.mss.hpprint.util.PrintUtil;
import com.hp.mss.droidcardsapp.userdatacollection.DataUsageSettings;
import com.hp.mss.droidcardsapp.util.FontManager;

public class DroidCardApp extends Application {
    private static final String TRACKING_ID_PROD = "UA-XXXXXXXX-1";
    private static final String TRACKING_ID_DEV = "UA-XXXXXXXX-2";
    public static final String EVENT_CATEGORY_FULFILLMENT = "Fulfillment";
    public static final String EVENT_CATEGORY_TEMPLATE = "Template";
    public static final String EVENT_CATEGORY_PRINT_PLUGIN = "Print Plugin";
    public static final String EVENT_CATEGORY_CATEGORY = "Category";
    public static final String EVENT_ACTION_PRINT = "Print";
    public static final String EVENT_ACTION_SHARE = "Share";
    public static final String EVENT_ACTION_PLUGIN_STATUS = "Plugin Status";
    public static final String EVENT_ACTION_SELECT = "Select";
    public static final String EVENT_LABEL_SHARE_COMPLETED = "Share Completed";
    public static final String EVENT_LABEL_PLUGIN_AVAILABLE = "HP Plugin Installed";
    public static final String EVENT_LABEL_PLUGIN_AVAILABLE_NOT_ENABLED = "HP Plugin Installed but not enabled";
    public static final String EVENT_LABEL_PLUGIN_ENABLE_SKIPPED = "Print Plugin Settings Menu Skipped";
    public static final String EVENT_LABEL_PLUGIN_UNAVAILABLE = "HP Plugin Unvailable";
    private static final String TAG = "DroidCardApp";

    /**
     * Static so sendEvent and other classes can reach it; assigned in onCreate before the settings
     * are first applied.
     */
    public static GoogleAnalytics analytics;
    public static int GENERAL_TRACKER = 0;
    public boolean isDebuggable;

    /**
     * Null whenever the user has not accepted both data usage and application analytics.
     */
    private static Tracker tracker;

    private DataUsageSettings mDataUsageSettings;

    private static final String PREFERENCES_LAUNCH = "LaunchInfo";
    private static final String PREFERENCES_KEY_WAS_LAUNCHED = "WasLaunched";

    @Override
    public void onCreate() {
        super.onCreate();

        // Decides which of the two tracking IDs a newly created tracker uses.
        isDebuggable =  (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        mDataUsageSettings = new DataUsageSettings(this);
        analytics = GoogleAnalytics.getInstance(this);
        // Must come after the DataUsageSettings and analytics assignments above, because it reads
        // both.
        applyDataCollectionSettings();

        FontManager.init(this);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_LAUNCH, MODE_PRIVATE);
        // Writes the key only on the first launch; later launches find it present and leave it
        // unchanged.
        if (!prefs.contains(PREFERENCES_KEY_WAS_LAUNCHED)) {
            prefs.edit().putBoolean(PREFERENCES_KEY_WAS_LAUNCHED, true).apply();
        }
    }

    private void applyDataCollectionSettings() {
        // Tracking needs both approvals; if either one is false the else branch opts out.
        if (mDataUsageSettings.isDataUsageAccepted()
                && mDataUsageSettings.isApplicationsAllowed()) {
            analytics.setAppOptOut(false);
            // An existing tracker is kept, so applying the settings again does not create a second
            // one.
            if (tracker == null) {
                String trackingId = (isDebuggable) ?
                        TRACKING_ID_DEV : TRACKING_ID_PROD;
                tracker = analytics.newTracker(trackingId);
                tracker.enableExceptionReporting(true);
                tracker.enableAutoActivityTracking(true);
            }
        } else {
            analytics.setAppOptOut(true);
            // Reporting is switched off on the old tracker before the reference is cleared,
            // because PrintUtil still holds it until setTracker below passes null.
            if (tracker != null) {
                tracker.enableExceptionReporting(false);
                tracker.enableAutoActivityTracking(false);
                tracker = null;
            }
        }
        // Hands over the current tracker, or null after an opt-out, so the print library follows
        // the same choice.
        PrintUtil.setTracker(tracker);
    }

    @MainThread
    public static void sendEvent(String category, String event, String label) {
        // While tracking is off, the event is neither sent nor logged.
        if (tracker != null) {
            // Build and send an Event.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(event)
                    .setLabel(label)
                    .build());
            Log.i("Tracking Event", String.format("Category:\"%s\", Action:\"%s\", Label:\"%s\"", category, event, label));
        }
    }

    @NonNull
    public static DataUsageSettings getDataUsageSettings(@NonNull Context context) {
        // Precondition: the application context must be a DroidCardApp, otherwise the cast throws
        // ClassCastException.
        return ((DroidCardApp) context.getApplicationContext()).mDataUsageSettings;
    }

    @MainThread
    public static void applyDataCollectionSettings(@NonNull Context context) {
        ((DroidCardApp) context.getApplicationContext()).applyDataCollectionSettings();
    }
}
