package com.hp.mss.droidcardsapp.userdatacollection;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.hp.mss.droidcardsapp.activity.SingleFragmentActivity;

/**
 * Activity that is responsible for getting user agree with data collection.
 */
public class DataCollectionRootActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment(@Nullable Bundle savedInstanceState) {
        // A new fragment is created on every call; it takes no arguments, so savedInstanceState is
        // not used here.
        return DataCollectionRootFragment.newInstance();
    }

    /**
     * Empty, so this screen adds no title bar customization.
     */
    @Override
    protected void customizeTitleBar() {

    }
}
