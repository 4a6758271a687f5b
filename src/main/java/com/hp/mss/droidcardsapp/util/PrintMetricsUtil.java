/*
 * Gathers print metrics and POSTs them on an AsyncTask thread to BuildConfig.PRINT_METRICS_SERVER,
 * as a URL-encoded UTF-8 form with a Basic Authorization header. The metrics are string values
 * saved in a private SharedPreferences file, plus device and build details and hashed network
 * details. generatePrintMetricsData is the common source: sendPrintMetrics posts its list as is,
 * sendPrintMetricsWithPrintData appends every key of a JSON object, and getPrintMetricsData
 * returns it as a map without null values. Errors are printed and otherwise ignored, and the
 * server response is never read.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.mss.droidcardsapp.BuildConfig;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.hpprint.model.ApplicationMetricsData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PrintMetricsUtil {

    /**
     * Joined as user:password and Base64-encoded without line breaks to form the Basic credential
     * in each request.
     */
    private static final String PRINT_METRICS_USER_NAME = "YOUR_METRICS_USER_NAME";
    private static final String PRINT_METRICS_PASSWORD = "YOUR_METRICS_PASSWORD";

    /**
     * The application context is stored, so an Activity passed in is not kept alive by this object
     * or its background tasks.
     */
    Context context;
    SharedPreferences sharedPref;

    public PrintMetricsUtil(Context context) {
        this.context = context.getApplicationContext();
        // The file name comes from the preference_file_key string resource; metric values are read
        // from this file each time a list is built.
        sharedPref = this.context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    // send print metrics to the metrics server, get the metrics in the sharedPreferences
    public void sendPrintMetrics() {
        // Each call starts a new task, and the preferences are read on the background thread, so
        // the values are those present when the task runs, not when this method was called.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpClient httpclient = new DefaultHttpClient();
                String encoding = "Basic " + Base64.encodeToString((PRINT_METRICS_USER_NAME+":" +PRINT_METRICS_PASSWORD).getBytes(), Base64.NO_WRAP);

                List<NameValuePair> nameValuePairs = generatePrintMetricsData(context);

                HttpPost httppost = new HttpPost(BuildConfig.PRINT_METRICS_SERVER);
                // If building the entity fails, the request below is still sent, with no body and
                // no Authorization header.
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    httppost.setHeader("Authorization", encoding);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The POST's outcome is not checked and the response is discarded.
                    httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    // send print metrics to the metrics server, the metrics get in printData
    public void sendPrintMetricsWithPrintData(JSONObject printData) {
        // The JSON object is handed to execute and read back as params[0] on the background
        // thread.
        new AsyncTask<JSONObject, Void, Void>() {
            @Override
            protected Void doInBackground(JSONObject... params) {
                HttpClient httpclient = new DefaultHttpClient();
                String encoding = "Basic " + Base64.encodeToString((PRINT_METRICS_USER_NAME+":" +PRINT_METRICS_PASSWORD).getBytes(), Base64.NO_WRAP);

                List<NameValuePair> nameValuePairs = generatePrintMetricsData(context);

                HttpPost httppost = new HttpPost(BuildConfig.PRINT_METRICS_SERVER);
                try {
                    // addAll runs before setEntity so that the body holds both the stored metrics
                    // and the JSON fields. A null printData throws here, and the POST then goes
                    // out with no body and no Authorization header.
                    nameValuePairs.addAll(generatePrintMetricsDataFromPrintDataJSON(params[0]));  // have to put this line in the try block, otherwise the crash will lead to app abort.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    httppost.setHeader("Authorization", encoding);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(printData);
    }

    @NonNull
    public HashMap<String, String> getPrintMetricsData(Context context) {
        // Uses the context argument, not the stored one, for the device id and Wi-Fi lookups. A
        // null argument leaves device_id out of the map and reports wifi_ssid as NO-WIFI.
        List<NameValuePair> nameValuePairs = generatePrintMetricsData(context);
        HashMap<String, String> nameValueMap = new HashMap<>(nameValuePairs.size());

        for (NameValuePair nameValuePair : nameValuePairs) {
            final String value = nameValuePair.getValue();
            // Pairs with null values are dropped, so an unset preference such as template_name is
            // absent from the map instead of mapped to null.
            if (value != null) {
                nameValueMap.put(nameValuePair.getName(), value);
            }
        }
        return nameValueMap;
    }

    // read the printing metrics and put them in the List object
    private List<NameValuePair> generatePrintMetricsData(Context context) {
        List<NameValuePair> nameValuePairs = new ArrayList();
        try {
            // Unset preferences give null values. getString throws ClassCastException if a key was
            // saved with another type; the catch below then returns only the pairs added before
            // that key.
            nameValuePairs.add(new BasicNameValuePair("template_name", sharedPref.getString("template_name", null)));
            nameValuePairs.add(new BasicNameValuePair("template_text", sharedPref.getString("template_text", null)));
            nameValuePairs.add(new BasicNameValuePair("image_url", sharedPref.getString("image_url", null)));
            nameValuePairs.add(new BasicNameValuePair("photo_source", sharedPref.getString("photo_source", null)));
            nameValuePairs.add(new BasicNameValuePair("user_id", sharedPref.getString("user_id", null)));
            nameValuePairs.add(new BasicNameValuePair("user_name", sharedPref.getString("user_name", null)));
            nameValuePairs.add(new BasicNameValuePair("category", sharedPref.getString("category", null)));
            nameValuePairs.add(new BasicNameValuePair("card_color", sharedPref.getString("card_color", null)));
            nameValuePairs.add(new BasicNameValuePair("font_color", sharedPref.getString("font_color", null)));
            nameValuePairs.add(new BasicNameValuePair("font", sharedPref.getString("font", null)));
            nameValuePairs.add(new BasicNameValuePair("font_size", sharedPref.getString("font_size", null)));
            nameValuePairs.add(new BasicNameValuePair("message_type", sharedPref.getString("message_type", null)));
            nameValuePairs.add(new BasicNameValuePair("filter", sharedPref.getString("filter", null)));

            String deviceId = context != null ? getAndroidId(context) : null;
            nameValuePairs.add(new BasicNameValuePair("device_id",  deviceId));

            String wifiSsid = context != null ? getWifiSsid(context) : null;
            // A missing or unreadable SSID is sent as the literal NO-WIFI instead of null.
            nameValuePairs.add(new BasicNameValuePair("wifi_ssid", wifiSsid != null ? wifiSsid : "NO-WIFI"));
            nameValuePairs.add(new BasicNameValuePair("device_type", Build.MODEL));
            nameValuePairs.add(new BasicNameValuePair("off_ramp", sharedPref.getString("off_ramp", null)));
            nameValuePairs.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("device_brand", Build.BRAND));
            nameValuePairs.add(new BasicNameValuePair("os_type", "Android"));
            nameValuePairs.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("product_name", "HP Cards"));
            nameValuePairs.add(new BasicNameValuePair("version", BuildConfig.VERSION_NAME));
            // Date.toString formats the time in the device's default time zone.
            nameValuePairs.add(new BasicNameValuePair("time_stamp", new Date().toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return nameValuePairs;
    }

    /**
     * Helper method to get the android device id
     */
    @Nullable
    private static String getAndroidId(@NonNull Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            // The raw id is passed through ApplicationMetricsData.md5 before it is sent, and an
            // empty result becomes null.
            androidId = ApplicationMetricsData.md5(androidId);
        }
        return TextUtils.isEmpty(androidId) ? null : androidId;
    }

    /**
     * Helper method to get the current wifi ssid
     */
    @Nullable
    private static String getWifiSsid(@NonNull Context context) {
        String wifiSSID = null;
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifiMgr != null) {
                wifiSSID = wifiMgr.getConnectionInfo().getSSID();
                // Android wraps a connected SSID in double quotes, so "\"Office\"" becomes Office.
                // "<unknown ssid>" is what Android reports when no network name is available.
                wifiSSID = wifiSSID.replace("\"", "");
                if ("<unknown ssid>".equals(wifiSSID)) {
                    wifiSSID = null;
                }
            }
        } catch (Throwable t) { /* ignore any exception */ }
        // Any Throwable above, such as from a null connection info, is swallowed. Whatever SSID
        // remains is passed through ApplicationMetricsData.md5, and an empty result becomes null.
        if (wifiSSID != null) {
            wifiSSID = ApplicationMetricsData.md5(wifiSSID);
        }
        return TextUtils.isEmpty(wifiSSID) ? null : wifiSSID;
    }

    // read the printing metrics and put them in the List object
    private List<NameValuePair> generatePrintMetricsDataFromPrintDataJSON(JSONObject printData)  {
        List<NameValuePair> nameValuePairs = new ArrayList();

        Iterator<String> iterator = printData.keys();
        String name;
        String value;

        while (iterator.hasNext()){
            name = iterator.next();
            // optString turns non-string values into text, so the number 3 is sent as "3". Pairs
            // follow the JSONObject's own key order.
            value = printData.optString(name);
            nameValuePairs.add(new BasicNameValuePair(name, value));
        }
        return nameValuePairs;
    }
}
