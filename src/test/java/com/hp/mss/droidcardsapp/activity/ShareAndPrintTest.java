/*
 * Exercises the card editor's share and print menu actions end to end under Robolectric. The share
 * tests open the editor after consent and check several results: the JPEG written to the external
 * cache, the chooser and send intents, the content URI served by the FileProvider, the newest
 * analytics hit and the metrics saved to preferences. A second share test turns device-and-app
 * collection off and expects no new hit. The print test checks the job given to PrintUtil and,
 * through a shadow PrintManager that keeps its arguments in static fields, what reaches Android's
 * print framework.
 */
package com.hp.mss.droidcardsapp.activity;

import static com.hp.mss.droidcardsapp.TestSupport.acceptConsent;
import static com.hp.mss.droidcardsapp.TestSupport.app;
import static com.hp.mss.droidcardsapp.TestSupport.last;
import static com.hp.mss.droidcardsapp.TestSupport.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.hpprint.model.ImagePrintItem;
import com.hp.mss.hpprint.model.PrintJobData;
import com.hp.mss.hpprint.util.PrintUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
@Config(shadows = ShareAndPrintTest.RecordingPrintManager.class)
public class ShareAndPrintTest {

    /** FileProvider caches its roots statically, but each test here has a new external cache directory. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void shareSendsTheCardAsA5x7JpegThroughTheFileProvider() throws Exception {
        // Consent is accepted first; the next test shows that turning device-and-app collection
        // off after this suppresses the analytics hit.
        acceptConsent();
        CardEditActivity activity = openEditor("birthday_1").get();
        // The message is read before sharing so the template_text metric can be compared with it.
        String message = ((TextView) activity.findViewById(R.id.sentiment_edit_text)).getText().toString();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));

        assertCardImage(BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "shareImage.jpg").getPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under the app's FileProvider authority rather than
        // as a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.hp.mss.droidcardsapp.provider", stream.getAuthority());
        // Reading back through the content resolver shows the URI resolves to the same 800 × 1120
        // image.
        try (InputStream in = app().getContentResolver().openInputStream(stream)) {
            assertCardImage(BitmapFactory.decodeStream(in));
        }

        // last picks the newest tracker, then that tracker's newest hit; category, action and
        // label are joined with slashes so one comparison checks all three.
        Map<String, String> hit = last(last(GoogleAnalytics.getInstance(app()).trackers).hits);
        assertEquals("Fulfillment/Share/Share Completed",
                hit.get("category") + "/" + hit.get("action") + "/" + hit.get("label"));
        SharedPreferences metrics = app().getSharedPreferences(
                app().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Keys and values alternate: even indexes are preference keys, and odd indexes are the
        // values the share should have saved.
        String[] expected = {"template_name", "Balloons", "card_color", "#FFF3E0", "filter", "Original",
                "font", "Lobster Two", "font_size", "30", "font_color", "#BF360C", "message_type", "Text",
                "template_text", message, "off_ramp", "android share"};
        for (int i = 0; i < expected.length; i += 2) {
            // The key doubles as the failure message, so a mismatch names the metric.
            assertEquals(expected[i], expected[i + 1], metrics.getString(expected[i], null));
        }
    }

    @Test
    public void shareSendsNoEventWhenDeviceAndAppCollectionIsDisallowed() throws Exception {
        acceptConsent();
        // commit writes synchronously, so the disallowed setting is in place before the editor is
        // opened.
        app().getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("DataUsageSettings.AllowDeviceAndApp", false).commit();
        CardEditActivity activity = openEditor("birthday_1").get();
        Tracker tracker = last(GoogleAnalytics.getInstance(app()).trackers);
        // The count is taken after the editor opens, so only hits caused by the share itself are
        // compared.
        int hits = tracker.hits.size();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));

        // The chooser still starts; only the analytics hit is withheld.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(hits, tracker.hits.size());
    }

    @Test
    public void printHandsA5x7JobToThePrintFrameworkOncePerResume() throws Exception {
        // filterIndex 2 in the CardEditActivity preference file preselects the filter that the
        // print metrics later report as Sepia.
        app().getSharedPreferences("CardEditActivity", 0).edit().putInt("filterIndex", 2).commit(); // Sepia
        ActivityController<CardEditActivity> controller = openEditor("birthday_1");
        CardEditActivity activity = controller.get();
        MenuItem print = shadowOf(activity).getOptionsMenu().findItem(R.id.mobile_print);
        // The static field is cleared so a name left over from an earlier print cannot satisfy the
        // jobName assertion below.
        RecordingPrintManager.jobName = null;

        activity.onOptionsItemSelected(print);

        // After one use the print item is disabled; it is re-enabled only on resume, as the last
        // step checks.
        assertFalse(print.isEnabled());
        PrintJobData job = PrintUtil.getPrintJobData();
        assertCardImage(((ImagePrintItem) job.getPrintItem()).getAsset().getBitmap());
        PrintAttributes.MediaSize size = job.getPrintDialogOptions().getMediaSize();
        // Media sizes are in thousandths of an inch, so 5000 × 7000 mils is a 5 × 7 inch card.
        assertEquals(5000, size.getWidthMils());
        assertEquals(7000, size.getHeightMils());
        assertEquals("Android Print", PrintUtil.lastMetrics.get("off_ramp"));
        assertEquals("Balloons", PrintUtil.lastMetrics.get("template_name"));
        assertEquals("Sepia", PrintUtil.lastMetrics.get("filter"));
        // jobName and adapter were captured by RecordingPrintManager, showing the job reached
        // PrintManager.print under the name "Card".
        assertEquals("Card", RecordingPrintManager.jobName);
        assertNotNull(RecordingPrintManager.adapter);

        // Pausing and resuming the same activity should turn the print item back on.
        controller.pause().resume();
        assertTrue(print.isEnabled());
    }

    /**
     * 800 × 1120 keeps the 5:7 ratio (800 / 5 = 160 = 1120 / 7) for both shared and printed
     * images.
     */
    private static void assertCardImage(Bitmap bitmap) {
        assertEquals(800, bitmap.getWidth());
        assertEquals(1120, bitmap.getHeight());
    }


    /** Records the job that reaches Android's print framework (Robolectric has no such shadow). */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * The fields are static so the test can read what the shadow recorded; they outlive a
         * test, which is why one is reset before printing.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            adapter = documentAdapter;
            // No PrintJob is returned; only the recorded arguments matter to the test.
            return null;
        }
    }
}
