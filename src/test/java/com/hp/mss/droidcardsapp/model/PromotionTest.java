/*
 * Checks how Promotion picks the current promotion from the AppIndex integer in the
 * DataUsageSettings preference file. From the last slot, selecting next wraps to the first value
 * and then moves to the second. Any stored index outside 0 to length − 1 reads back as the first
 * value.
 */
package com.hp.mss.droidcardsapp.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.TestSupport;
import com.hp.mss.droidcardsapp.model.Promotion.PromotionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PromotionTest {

    @Test
    public void indexWrapsAroundAndFallsBackToFirst() {
        Context app = TestSupport.app();
        SharedPreferences prefs = app.getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE);
        PromotionInfo[] all = PromotionInfo.values();

        prefs.edit().putInt("AppIndex", all.length - 1).commit();
        assertEquals(all[all.length - 1], Promotion.getCurrentPromotionInfo(app));
        // Selecting next from the last index wraps to 0, and the next read of the current value
        // shows the new index was stored.
        assertEquals(all[0], Promotion.selectNextPromotionInfo(app));
        assertEquals(all[0], Promotion.getCurrentPromotionInfo(app));
        assertEquals(all[1], Promotion.selectNextPromotionInfo(app));

        // An index equal to length is out of range and falls back to the first value instead of
        // failing.
        prefs.edit().putInt("AppIndex", all.length).commit();
        assertEquals(all[0], Promotion.getCurrentPromotionInfo(app));
        // A negative index falls back to the first value the same way.
        prefs.edit().putInt("AppIndex", -1).commit();
        assertEquals(all[0], Promotion.getCurrentPromotionInfo(app));
    }
}
