/*
 * Rotates among promoted apps, keeping the current position as an int in private shared
 * preferences named after the DataUsageSettings class. getCurrentPromotionInfo reads that index,
 * falling back to the first entry when it is out of range. selectNextPromotionInfo advances and
 * stores the index, wrapping to 0 after the last entry. showInMarket opens the entry's store URI
 * and shows a toast naming the app when no activity can handle it.
 */
package com.hp.mss.droidcardsapp.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.userdatacollection.DataUsageSettings;

public class Promotion {
    private static final String PREFERENCES_NAME = DataUsageSettings.class.getSimpleName();
    private static final String KEY = "AppIndex";

    @NonNull
    public static PromotionInfo getCurrentPromotionInfo(@NonNull final Context appContext) {
        final SharedPreferences sharedPreferences = appContext.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // A missing key reads as 0, the first promotion.
        int index = sharedPreferences.getInt(KEY, 0);
        final PromotionInfo[] possibleValues = PromotionInfo.values();

        if (index < 0 || index >= possibleValues.length) {
            index = 0;
        }

        return possibleValues[index];
    }

    @NonNull
    public static PromotionInfo selectNextPromotionInfo(@NonNull final Context appContext) {
        final SharedPreferences sharedPreferences = appContext.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        // Example with two entries: a stored 0 becomes 1 and returns HP_SMS. A stored 1 becomes 2,
        // which is out of range, so it wraps to 0 and returns PIC_COLLAGE. A stored -1 becomes 0.
        final int currentIndex = 1 + sharedPreferences.getInt(KEY, 0);
        final PromotionInfo[] possibleValues = PromotionInfo.values();
        int newIndex = 0;
        if (currentIndex >= 0 && currentIndex < possibleValues.length) {
            newIndex = currentIndex;
        }

        // apply() writes asynchronously, and the value is returned without waiting for the write.
        sharedPreferences.edit().putInt(KEY, newIndex).apply();
        return possibleValues[newIndex];
    }

    /** @return true if the market was opened. */
    public static boolean showInMarket(@NonNull final Context appContext,
                               @NonNull final PromotionInfo promotionInfo) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(promotionInfo.storeUri));
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be an application
        // context rather than an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            appContext.startActivity(i);
            return true;
        } catch (ActivityNotFoundException activityNotFoundException) {
            // The format string gets the promoted app's name as its only argument.
            Toast.makeText(
                    appContext,
                    String.format(
                            appContext.getString(R.string.play_store_required_format),
                            appContext.getString(promotionInfo.appNameId)),
                    Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * The order of the constants sets the rotation order and the meaning of stored indices, so
     * reordering them changes which promotion a saved index selects.
     */
    public enum PromotionInfo {
        PIC_COLLAGE(R.drawable.pic_collage_app_icon,
                R.string.pic_collage_app_title,
                "market://details?id=com.cardinalblue.piccollage.google"),
        HP_SMS(R.drawable.sms_app_icon,
                R.string.sms_app_title,
                "market://details?id=com.hp.mss.droidphoto");
        @DrawableRes
        public final int appImageId;
        @StringRes
        public final int appNameId;
        @NonNull
        public final String storeUri;

        PromotionInfo(@DrawableRes final int appImageId,
                      @StringRes final int appNameId,
                      @NonNull final String storeUri) {
            this.appImageId = appImageId;
            this.appNameId = appNameId;
            this.storeUri = storeUri;
        }
    }
}
