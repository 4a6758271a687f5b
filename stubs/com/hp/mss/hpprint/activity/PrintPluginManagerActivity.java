// Stand-in for the HP print SDK's print plugin manager screen: shows a short note only.
package com.hp.mss.hpprint.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PrintPluginManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so no layout resource is needed.
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Print plugins are managed in the system's print service settings.");
        setContentView(text);
    }
}
