/*
 * Tests the about screen and the terms screen it opens. The first test reads the shown version and
 * clicks the terms view. It then follows the started intent into PrivacyPolicyActivity and checks
 * that it loads the bundled terms page, which contains a cardsmailto: link. The second test drives
 * the terms WebViewClient directly: cardsmailto: links become a mailto: view intent, other URLs
 * are left to the WebView, and a toast appears when no mail app can take the intent.
 */
package com.hp.mss.droidcardsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.BuildConfig;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.TestSupport;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void aboutShowsVersionAndOpensBundledTerms() throws Exception {
        TestSupport.acceptConsent();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));

        about.findViewById(R.id.about_terms).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        WebView webView = openTerms(next);
        assertEquals("file:///android_asset/terms/terms.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = about.getAssets().open("terms/terms.html")) {
            // The \A delimiter makes Scanner return the whole stream as a single token.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("cardsmailto:"));
        }
    }

    @Test
    public void termsTurnCardsMailtoIntoMailIntent() {
        WebView webView = openTerms(new Intent(TestSupport.app(), PrivacyPolicyActivity.class));
        Activity terms = (Activity) webView.getContext();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the client handled the link itself by starting ACTION_VIEW on the
        // same address, with mailto: in place of cardsmailto:.
        assertTrue(client.shouldOverrideUrlLoading(webView, "cardsmailto:support@cards.example"));
        Intent mail = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@cards.example", mail.getDataString());

        // Returning false leaves loading to the WebView, so no activity may be started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/terms/other.html"));
        assertNull(shadowOf(terms).getNextStartedActivity());

        // With activity checking on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException, as on a device without a mail app. The client must still
        // consume the link and show the no_email_client toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "cardsmailto:support@cards.example"));
        assertEquals(terms.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
    }

    private static WebView openTerms(Intent intent) {
        PrivacyPolicyActivity terms = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the activity's content view; the cast fails
        // if the terms screen puts anything else first.
        return (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
    }
}
