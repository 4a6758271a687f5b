/*
 * Checks PrintMetricsUtil in two ways: the metrics map it builds from card fields stored in the
 * app's preference file plus device fields, and that sending metrics with no reachable server
 * leaves no uncaught exception on any thread.
 */
package com.hp.mss.droidcardsapp.util;

import static com.hp.mss.droidcardsapp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PrintMetricsUtilTest {

    @Test
    public void collectsStoredCardFieldsWithDeviceFieldsAndDropsUnsetOnes() throws Exception {
        // commit writes synchronously, so both values are saved before the util reads the file.
        app().getSharedPreferences(app().getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("template_name", "Balloons").putString("off_ramp", "android share").commit();
        // A fixed Android ID makes the hashed device_id predictable.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");

        Map<String, String> data = new PrintMetricsUtil(app()).getPrintMetricsData(app());

        assertEquals("Balloons", data.get("template_name"));
        assertEquals("android share", data.get("off_ramp"));
        assertEquals(Build.MODEL, data.get("device_type"));
        assertEquals("Android", data.get("os_type"));
        assertEquals("2.2.0 (468)", data.get("version"));
        assertEquals("NO-WIFI", data.get("wifi_ssid"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("1234abcd".getBytes("UTF-8"));
        // device_id is the MD5 of the Android ID as 32 lowercase hex digits. Signum 1 makes
        // BigInteger read the digest as unsigned, and %032x keeps leading zeros; for example, a
        // digest starting 0x0a prints as "0a…".
        assertEquals(String.format("%032x", new BigInteger(1, md5)), data.get("device_id"));
        // photo_source was never stored, so it is absent; no key maps to null.
        assertFalse(data.containsKey("photo_source"));
        assertFalse(data.containsValue(null));
    }

    @Test
    public void sendingWithoutAServerFailsQuietly() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread; the previous handler is put back in finally so
        // later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            new PrintMetricsUtil(app()).sendPrintMetrics();
            // AsyncTasks run one at a time, so this marker runs once the post has ended.
            CountDownLatch posted = new CountDownLatch(1);
            // Runs only after the queued post task, because the serial executor runs tasks in
            // order.
            AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
            // The bounded wait fails the test instead of hanging it.
            assertTrue(posted.await(60, TimeUnit.SECONDS));
            // Leaves a moment for an exception thrown just after the post to reach the handler.
            Thread.sleep(100);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }
}
