// Stand-in for the HP print SDK's PrintUtil: prints the card bitmap through Android's
// print framework and keeps the last job and metrics for tests. Nothing is sent anywhere.
package com.hp.mss.hpprint.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.support.v4.print.PrintHelper;

import com.google.android.gms.analytics.Tracker;
import com.hp.mss.hpprint.model.ImagePrintItem;
import com.hp.mss.hpprint.model.PrintItem;
import com.hp.mss.hpprint.model.PrintJobData;

import java.util.HashMap;

public class PrintUtil {
    private static final String TAG = "PrintUtil";
    private static final String JOB_NAME = "Card";

    // 5 x 7 inches; MediaSize takes thousandths of an inch.
    public static final PrintAttributes.MediaSize mediaSize5x7 =
            new PrintAttributes.MediaSize("na_5x7_5x7in", "5 x 7", 5000, 7000);

    public static boolean is4x5media;
    public static boolean doNotEncryptDeviceId;

    // Metrics given to the last print call; kept only, never sent.
    public static HashMap<String, String> lastMetrics;

    private static PrintJobData printJobData;
    private static Tracker tracker;

    public static void setPrintJobData(PrintJobData data) {
        printJobData = data;
    }

    public static PrintJobData getPrintJobData() {
        return printJobData;
    }

    // Kept only; the stand-in sends no events.
    public static void setTracker(Tracker t) {
        tracker = t;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    // Hands the job's bitmap to PrintHelper, fit to the page, oriented like the bitmap.
    public static void print(Activity activity, HashMap<String, String> metrics) {
        lastMetrics = metrics;
        Bitmap bitmap = getBitmap(printJobData);
        if (bitmap == null) {
            android.util.Log.e(TAG, "No print job data with an image to print");
            return;
        }
        PrintHelper helper = new PrintHelper(activity);
        helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        helper.setOrientation(bitmap.getWidth() > bitmap.getHeight()
                ? PrintHelper.ORIENTATION_LANDSCAPE : PrintHelper.ORIENTATION_PORTRAIT);
        helper.printBitmap(JOB_NAME, bitmap);
    }

    private static Bitmap getBitmap(PrintJobData data) {
        if (data == null) {
            return null;
        }
        PrintItem item = data.getPrintItem();
        if (!(item instanceof ImagePrintItem) || ((ImagePrintItem) item).getAsset() == null) {
            return null;
        }
        return ((ImagePrintItem) item).getAsset().getBitmap();
    }
}
