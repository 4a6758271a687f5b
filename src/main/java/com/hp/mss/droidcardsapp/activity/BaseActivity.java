/*
 * Common base for the app's activities: gives each a custom action bar title view, reports start
 * and stop to Google Analytics, and wraps a private SharedPreferences file with small get and put
 * helpers. onCreate sets up the title bar and opens the preference file; the helpers read
 * sharedPref, which is null until then. Every put and remove helper writes with apply(), so the
 * change is visible in memory at once and reaches disk in the background.
 */
package com.hp.mss.droidcardsapp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.CustomFont;

public abstract class BaseActivity extends Activity {
    /**
     * Title text set by subclasses and shown again when their drawer closes.
     */
    CharSequence actionBarTitle;
    CustomFont actionBarTitleView;
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        customizeTitleBar();
        sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    /**
     * Does not call the superclass, so titles only go to the custom view; with no action bar the
     * call changes nothing.
     */
    @Override
    public void setTitle(CharSequence newTitle) {
        if (actionBarTitleView != null) {
            actionBarTitleView.setText(newTitle);
        }
    }

    protected void customizeTitleBar() {


        final ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setCustomView(R.layout.title_view);
            // DISPLAY_SHOW_CUSTOM is needed for the custom title layout to appear at all.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            // Looked up after setCustomView, since the view exists only once the custom layout is
            // inflated.
            actionBarTitleView = findViewById(R.id.action_bar_title);
            actionBarTitleView.setText(getTitle());
            actionBarTitleView.setTextColor(getResources().getColor(R.color.HPFontColorWhite));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void putSharedInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public String getSharedString(String key) {
        // Returns null when the key is absent.
        return sharedPref.getString(key, null);
    }

    public void putSharedString(String key, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * All removals go into one editor and are applied together; an empty key list applies no
     * change.
     */
    public void removeSharedPrefsKeys(@NonNull String... keys) {
        SharedPreferences.Editor editor = sharedPref.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void putSharedBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public Boolean getSharedBoolean(String key, boolean defaultValue) {
        return sharedPref.getBoolean(key, defaultValue);
    }

}
