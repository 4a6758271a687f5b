package com.hp.mss.droidcardsapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.userdatacollection.DataCollectionRootActivity;

/**
 * The app's entry: the consent screen until data usage is accepted, the home screen after.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean accepted = DroidCardApp.getDataUsageSettings(this).isDataUsageAccepted();
        startActivity(new Intent(this, accepted ? CategoriesActivity.class : DataCollectionRootActivity.class));
        finish();
    }
}
