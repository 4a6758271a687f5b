/*
 * Hosts the data collection settings fragment and passes it the intent's boolean extra. An intent
 * without the extra, like the one the consent screen sends, yields false.
 */
package com.hp.mss.droidcardsapp.userdatacollection;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.hp.mss.droidcardsapp.activity.SingleFragmentActivity;

/**
 * Activity that renders UI to allow change user data collection.
 */
public class DataCollectionSettingsActivity extends SingleFragmentActivity {
    public static final String CALLED_FROM_SETTINGS_EXTRA_KEY = "CalledFromAppSettings";

    @Override
    protected Fragment createFragment(@Nullable Bundle savedInstanceState) {
        // A missing extra defaults to false.
        boolean calledFromSettings = getIntent().getBooleanExtra(CALLED_FROM_SETTINGS_EXTRA_KEY, false);
        return DataCollectionSettingsFragment.newInstance(calledFromSettings);
    }
}
