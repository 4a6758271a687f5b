/*
 * Drives the consent screen and the data-collection settings screen through Robolectric and checks
 * three kinds of effect: what is stored in the app's data-usage settings, what happens to the one
 * shared GoogleAnalytics object (its opt-out flag and tracker list) and to PrintUtil's tracker,
 * and which activity or link each control starts. The helpers read label text, build the expected
 * checkbox description, and tap a ClickableSpan inside a TextView to capture the intent it fires.
 * One test pauses the consent screen, opens settings with the captured intent, then restarts
 * consent to see its text change.
 */
package com.hp.mss.droidcardsapp.userdatacollection;

import static com.hp.mss.droidcardsapp.TestSupport.acceptConsent;
import static com.hp.mss.droidcardsapp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.activity.CategoriesActivity;
import com.hp.mss.hpprint.util.PrintUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class DataCollectionTest {
    /**
     * getInstance returns the same object on every call, so this is the object the app code
     * changes; it may already hold trackers, so tests compare sizes taken before the action.
     */
    private final GoogleAnalytics analytics = GoogleAnalytics.getInstance(app());

    /** Taps the link on the given part of a TextView's text and returns the intent it started. */
    private static Intent clickLink(Activity activity, int textViewId, int substitutionRes) {
        TextView view = activity.findViewById(textViewId);
        Spanned text = (Spanned) view.getText();
        // Finds the first place the substituted resource string appears in the rendered text; the
        // assertion fails if that string is not there at all.
        int start = text.toString().indexOf(activity.getString(substitutionRes));
        assertTrue(start >= 0);
        // Asks only for spans that cover the link's first character, and requires exactly one, so
        // the click reaches the intended link and no neighbour.
        ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        // Calls the span's click handler directly instead of simulating a touch, so layout and
        // hit-testing play no part.
        spans[0].onClick(view);
        // The shadow records activities started by this activity; this returns the oldest one not
        // yet read, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String labelOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Expected checkbox description: the given title format string filled with the data-collection
     * and privacy link texts as its two arguments.
     */
    private static String description(Activity activity, int titleRes) {
        return activity.getString(titleRes, activity.getString(R.string.reviewed_agreement_data_collection),
                activity.getString(R.string.reviewed_agreement_hp_privacy));
    }

    @Test
    public void continueNeedsTheCheckboxThenAppliesAnalyticsAndOpensHome() {
        Activity activity = Robolectric.buildActivity(DataCollectionRootActivity.class).setup().get();
        CheckBox check = activity.findViewById(R.id.agreement_checkbox);
        TextView continueButton = activity.findViewById(R.id.continue_button);
        // Baseline count, so the test can check that exactly one tracker is added later.
        int trackers = analytics.trackers.size();

        // Before the box is ticked, the button is disabled: a click stores no consent and starts
        // nothing.
        assertFalse(continueButton.isEnabled());
        continueButton.performClick();
        assertFalse(DroidCardApp.getDataUsageSettings(app()).isDataUsageAccepted());
        assertNull(shadowOf(activity).getNextStartedActivity());

        check.performClick();
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();

        assertTrue(DroidCardApp.getDataUsageSettings(app()).isDataUsageAccepted());
        assertFalse(analytics.appOptOut);
        // Accepting adds exactly one tracker, and that new tracker is the one handed to PrintUtil.
        assertEquals(trackers + 1, analytics.trackers.size());
        assertSame(analytics.trackers.get(trackers), PrintUtil.getTracker());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
        // After launching the categories screen, the consent activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentLinksOpenEulaPrivacyAndSettings() {
        Activity activity = Robolectric.buildActivity(DataCollectionRootActivity.class).setup().get();

        // The EULA link sits in the continue text; the privacy and data-collection links sit in
        // the checkbox description.
        Intent eula = clickLink(activity, R.id.aggreement_continue, R.string.continue_agreement_eula);
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertEquals(activity.getString(R.string.end_user_license_link), eula.getDataString());

        Intent privacy = clickLink(activity, R.id.agreement_checkbox_description, R.string.reviewed_agreement_hp_privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.hp_privacy_statement_url), privacy.getDataString());

        Intent settings = clickLink(activity, R.id.agreement_checkbox_description, R.string.reviewed_agreement_data_collection);
        assertEquals(DataCollectionSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void settingsBeforeConsentAreOnlyStoredAndTheConsentTextSaysCustom() {
        ActivityController<DataCollectionRootActivity> consent =
                Robolectric.buildActivity(DataCollectionRootActivity.class).setup();
        // With nothing changed yet, the description uses the default title.
        assertEquals(description(consent.get(), R.string.reviewed_agreement_title),
                labelOf(consent.get(), R.id.agreement_checkbox_description));
        Intent intent = clickLink(consent.get(), R.id.agreement_checkbox_description, R.string.reviewed_agreement_data_collection);
        // Pauses and stops the consent screen, as happens when the settings activity covers it.
        consent.pause().stop();
        int trackers = analytics.trackers.size();

        // The captured intent has no CALLED_FROM_SETTINGS extra, so both checkbox titles get the
        // turn-off note appended after a space.
        Activity settings = Robolectric.buildActivity(DataCollectionSettingsActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.google_analytics_allow_title) + " "
                        + settings.getString(R.string.turn_data_collection_off_title),
                labelOf(settings, R.id.applications_collection_checkbox_title));
        assertEquals(settings.getString(R.string.data_collection_settings_device_and_app_description) + " "
                        + settings.getString(R.string.turn_data_collection_off_title),
                labelOf(settings, R.id.device_and_app_collection_checkbox_title));
        CheckBox applications = settings.findViewById(R.id.applications_collection_checkbox);
        assertTrue(applications.isChecked());
        // Unticking before consent stores the choice and opts out, but creates no new tracker.
        applications.performClick();

        assertFalse(DroidCardApp.getDataUsageSettings(app()).isApplicationsAllowed());
        assertEquals(trackers, analytics.trackers.size());
        assertTrue(analytics.appOptOut);

        settings.finish();
        // Once consent is restarted and resumed, its description switches to the custom title
        // because a setting now differs.
        consent.restart().resume();
        assertEquals(description(consent.get(), R.string.reviewed_agreement_custom_title),
                labelOf(consent.get(), R.id.agreement_checkbox_description));
    }

    @Test
    public void settingsAfterConsentApplyAtOnce() {
        acceptConsent();
        // Stored before the screen opens, so the device-and-app checkbox should start unticked.
        DroidCardApp.getDataUsageSettings(app()).setDeviceAndAppAllowed(false);
        Intent intent = new Intent(app(), DataCollectionSettingsActivity.class)
                .putExtra(DataCollectionSettingsActivity.CALLED_FROM_SETTINGS_EXTRA_KEY, true);
        Activity settings = Robolectric.buildActivity(DataCollectionSettingsActivity.class, intent).setup().get();
        CheckBox applications = settings.findViewById(R.id.applications_collection_checkbox);
        CheckBox deviceAndApp = settings.findViewById(R.id.device_and_app_collection_checkbox);
        assertTrue(applications.isChecked());
        assertFalse(deviceAndApp.isChecked());
        // When the screen is opened from settings, the title has no turn-off suffix.
        assertEquals(settings.getString(R.string.google_analytics_allow_title),
                labelOf(settings, R.id.applications_collection_checkbox_title));
        assertNotNull(PrintUtil.getTracker());

        // After consent, unticking applies at once: analytics opts out and PrintUtil's tracker is
        // cleared.
        applications.performClick();
        assertTrue(analytics.appOptOut);
        assertNull(PrintUtil.getTracker());
        deviceAndApp.performClick();
        assertTrue(DroidCardApp.getDataUsageSettings(app()).isDeviceAndAppAllowed());

        Intent learnMore = clickLink(settings, R.id.learn_analytics_text, R.string.google_analytics_learn_more);
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        assertEquals(settings.getString(R.string.google_analytics_link), learnMore.getDataString());
    }
}
