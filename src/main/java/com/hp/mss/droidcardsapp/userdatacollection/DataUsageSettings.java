package com.hp.mss.droidcardsapp.userdatacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Stores consent in a private preferences file named by TAG, so every instance reads and writes
 * the same values. Setters are package-private, so only this package changes them.
 */
public class DataUsageSettings {
    private static final String TAG = "DataUsageSettings";
    private static final String DATA_USAGE_ACCEPTED_KEY = TAG + ".Accepted";
    private static final String ALLOW_APPLICATIONS_KEY = TAG + ".AllowApplications";
    private static final String ALLOW_DEVICE_AND_APP_KEY = TAG + ".AllowDeviceAndApp";

    private final SharedPreferences mPreferences;

    public DataUsageSettings(@NonNull Context context) {
        // The application context is used so the preferences object does not hold on to an
        // Activity.
        Context applicationContext = context.getApplicationContext();
        mPreferences = applicationContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Checks is user already accepted data usage settings.
     *
     * @return true if user has accepted data usage, false otherwise.
     */
    public boolean isDataUsageAccepted() {
        return getBoolean(DATA_USAGE_ACCEPTED_KEY, false);
    }

    /**
     * Stores information that user has accepted apply data usage settings.
     *
     * @param accepted true if user accepted new data user settings, false otherwise.
     */
    void setDataUsageAccepted(boolean accepted) {
        putBoolean(DATA_USAGE_ACCEPTED_KEY, accepted);
    }

    /**
     * Checks is user agreed to send data that related with installed applications.
     * For example, this can be send Google analytics events.
     *
     * @return true if user agreed to send application data, false otherwise.
     */
    public boolean isApplicationsAllowed() {
        // Both categories default to allowed until the user unchecks them, while acceptance
        // defaults to false.
        return getBoolean(ALLOW_APPLICATIONS_KEY, true);
    }

    /**
     * Set user data usage agreement rule for application data.
     *
     * @param allowed true if user agreed to send application data, false otherwise.
     */
    void setApplicationsAllowed(boolean allowed) {
        putBoolean(ALLOW_APPLICATIONS_KEY, allowed);
    }

    /**
     * Checks is user agreed to send information related to device and application.
     *
     * @return true if user agreed to send device and application information, false otherwise.
     */
    public boolean isDeviceAndAppAllowed() {
        return getBoolean(ALLOW_DEVICE_AND_APP_KEY, true);
    }

    /**
     * Set user data usage agreement rule for device and application data.
     *
     * @param allowed true if user agreed to send device and application information, false otherwise.
     */
    void setDeviceAndAppAllowed(boolean allowed) {
        putBoolean(ALLOW_DEVICE_AND_APP_KEY, allowed);
    }

    /**
     * Checks that current settings match default values.
     *
     * @return true of current settings has all values in default state. False otherwise.
     */
    boolean isDefaultSettingValues() {
        // Acceptance is not part of this check; only the two category flags are compared with
        // their true defaults.
        return isApplicationsAllowed() && isDeviceAndAppAllowed();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but the new value is visible at once to later
        // reads.
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
