package com.hp.mss.droidcardsapp.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Shows the one fragment that createFragment makes as the screen's content.
 */
public abstract class SingleFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment(@Nullable Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment(savedInstanceState))
                    .commit();
        }
    }
}
