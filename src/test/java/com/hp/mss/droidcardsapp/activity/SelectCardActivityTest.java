/*
 * Starts the card picker for one category under Robolectric and checks its thumbnail strip and
 * what a tap does. The test builds the activity from an intent that carries the category and
 * inspects the row inside the centring scroll view. It then clicks a thumbnail and reads the
 * intent the activity started next, along with the category it saved to shared preferences. The
 * helper scans a thumbnail's pixels to tell a drawn card from an empty bitmap.
 */
package com.hp.mss.droidcardsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.TestSupport;
import com.hp.mss.droidcardsapp.util.CenterLockingHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SelectCardActivityTest {

    @Test
    public void showsTheCategoryTemplatesAndOpensTheTappedOneInTheEditor() {
        Intent intent = new Intent(TestSupport.app(), SelectCardActivity.class).putExtra("category", "Birthday");
        // setup() takes the activity through create, start and resume, so the row is filled before
        // it is looked up.
        SelectCardActivity activity = Robolectric.buildActivity(SelectCardActivity.class, intent).setup().get();

        LinearLayout row = (LinearLayout) activity.findViewById(R.id.select_card);
        assertTrue(row.getParent() instanceof CenterLockingHorizontalScrollView);
        // The "Birthday" category is expected to list exactly two templates.
        assertEquals(2, row.getChildCount());
        for (int i = 0; i < row.getChildCount(); i++) {
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.getChildAt(i)).getDrawable()).getBitmap();
            // 360 / 504 is about 0.714, the 5:7 ratio; the 0.01 tolerance lets rounded thumbnail
            // pixel sizes pass.
            assertEquals(360 / 504f, thumbnail.getWidth() / (float) thumbnail.getHeight(), 0.01f);
            assertTrue("thumbnail " + i + " is blank", hasTwoOpaqueColours(thumbnail));
        }

        // Clicking the second child (index 1) should open the editor on the second template,
        // birthday_2.
        row.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("birthday_2", next.getStringExtra("svgName"));
        // The chosen category is also written to the app's preference file, whose name comes from
        // resources.
        String prefsName = activity.getString(R.string.preference_file_key);
        assertEquals("Birthday", TestSupport.app().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString("category", null));
    }

    /** True when the bitmap shows at least two different opaque colours (a drawn card, not a blank). */
    private static boolean hasTwoOpaqueColours(Bitmap bitmap) {
        // getPixels needs width × height ints, and a stride equal to the width packs the rows with
        // no gaps.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // first stays null until an opaque pixel is seen, so an all-transparent bitmap ends up
        // returning false.
        Integer first = null;
        for (int pixel : pixels) {
            // The unsigned shift leaves only the alpha byte, so 0xFF means fully opaque; for
            // example, 0xFF336699 >>> 24 is 0xFF. Translucent pixels are skipped.
            if (pixel >>> 24 == 0xFF) {
                if (first == null) {
                    first = pixel;
                } else if (pixel != first) {
                    return true;
                }
            }
        }
        return false;
    }
}
