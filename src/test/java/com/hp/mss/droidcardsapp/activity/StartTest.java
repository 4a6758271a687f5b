/*
 * Checks where a cold start of the app lands, depending on whether data-collection consent has
 * been accepted. launch builds the launcher activity and expects it to finish at once. It then
 * reads the intent that was started from the application's shadow and builds whichever of the two
 * allowed screens that intent names. The first test also checks that analytics opt-out is already
 * on before any consent.
 */
package com.hp.mss.droidcardsapp.activity;

import static com.hp.mss.droidcardsapp.TestSupport.acceptConsent;
import static com.hp.mss.droidcardsapp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.userdatacollection.DataCollectionRootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StartTest {

    /** Launches the app the way Android does and returns the screen it routes to, built from its intent. */
    private static Activity launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher only routes, so it must have finished itself after starting the next
        // screen.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        // Only two destinations pass: the categories home screen here, or else the consent screen
        // asserted below; any other class fails.
        if (next.getComponent().getClassName().equals(CategoriesActivity.class.getName())) {
            return Robolectric.buildActivity(CategoriesActivity.class, next).setup().get();
        }
        assertEquals(DataCollectionRootActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DataCollectionRootActivity.class, next).setup().get();
    }

    @Test
    public void firstStartShowsConsentScreenWithAnalyticsOff() {
        assertTrue(app() instanceof DroidCardApp);
        // appOptOut is true before consent, so analytics starts switched off.
        assertTrue(GoogleAnalytics.getInstance(app()).appOptOut);

        Activity screen = launch();

        assertTrue(screen instanceof DataCollectionRootActivity);
        // The agreement checkbox shows that the consent form itself was inflated.
        assertNotNull(screen.findViewById(R.id.agreement_checkbox));
    }

    @Test
    public void startAfterConsentShowsHomeScreen() {
        acceptConsent();

        Activity screen = launch();

        assertTrue(screen instanceof CategoriesActivity);
    }
}
