/*
 * Shows the build's version name in the version text and starts the terms screen when the terms
 * view is tapped.
 */
package com.hp.mss.droidcardsapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.BuildConfig;
import com.hp.mss.droidcardsapp.R;

/**
 * The app's name and version, and the way to the bundled terms page.
 */
public class AboutAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        TextView version = findViewById(R.id.about_version);
        // The about_version_format resource supplies the surrounding text; the version name itself
        // comes from the build configuration.
        version.setText(getString(R.string.about_version_format, BuildConfig.VERSION_NAME));

        findViewById(R.id.about_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PrivacyPolicyActivity is started with no extras; it loads the bundled terms page
                // on its own, as AboutAppActivityTest checks.
                startActivity(new Intent(AboutAppActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }
}
