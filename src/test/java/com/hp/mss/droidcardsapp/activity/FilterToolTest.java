/*
 * Exercises the editor's Filter tool on holiday_1: clicking the third toolbar button shows one
 * ColorFilterView page per filter, each previewing the photo currently in the hole. Clicking a
 * page sets the matching shared CardColorFilter constant on the photo, marks that page and, once
 * the editor stops, leaves its index in preferences for a reopened editor to restore. openFilters
 * orders the pages by their own index, and describe folds the titles and the marked titles into
 * one string so the whole state is compared in a single assertion.
 */
package com.hp.mss.droidcardsapp.activity;

import static com.hp.mss.droidcardsapp.TestSupport.app;
import static com.hp.mss.droidcardsapp.TestSupport.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.CardColorFilter;
import com.hp.mss.droidcardsapp.view.ColorFilterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class FilterToolTest {

    @Test
    public void chosenFilterIsAppliedToThePhotoAndKept() throws Exception {
        ActivityController<CardEditActivity> controller = openEditor("holiday_1");
        CardEditActivity editor = controller.get();
        ColorFilterView[] pages = openFilters(editor);
        // Four filters in index order, with Original marked before any choice.
        assertEquals("Original B&W Sepia Vintage / current: Original", describe(pages));
        BitmapDrawable photo = (BitmapDrawable) editor.photoHole.getImage();
        for (ColorFilterView page : pages) {
            ImageView preview = (ImageView) page.findViewById(R.id.effect_item_filterResult);
            // Every preview must show the photo's own Bitmap instance, not a copy or another
            // image.
            assertSame(photo.getBitmap(), ((BitmapDrawable) preview.getDrawable()).getBitmap());
        }

        // Page 2 is Sepia.
        pages[2].performClick();
        // SEPIA is a shared constant, so identity, not equality, is what proves it was applied.
        assertSame(CardColorFilter.SEPIA, editor.photoHole.getImage().getColorFilter());
        assertEquals("Original B&W Sepia Vintage / current: Sepia", describe(pages));

        controller.pause().stop();
        // Pausing and stopping the editor saves the index; the default of -1 makes a missing key
        // fail.
        assertEquals(2, app().getSharedPreferences("CardEditActivity", 0).getInt("filterIndex", -1));
        CardEditActivity reopened = openEditor("holiday_1").get();
        assertSame(CardColorFilter.SEPIA, reopened.photoHole.getImage().getColorFilter());
        // Opening the filters again marks Sepia and must leave it on the photo.
        assertEquals("Original B&W Sepia Vintage / current: Sepia", describe(openFilters(reopened)));
        assertSame("photo keeps Sepia while the filters show", CardColorFilter.SEPIA,
                reopened.photoHole.getImage().getColorFilter());
    }

    /** Clicks Filter and returns the pages of the filter view by index. */
    private static ColorFilterView[] openFilters(CardEditActivity editor) {
        ((ViewGroup) editor.findViewById(R.id.edit_button_container)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = (ViewGroup) editor.findViewById(R.id.activity_card_edit_effect_view);
        ColorFilterView[] pages = new ColorFilterView[pager.getChildCount()];
        for (int i = 0; i < pages.length; i++) {
            ColorFilterView page = (ColorFilterView) pager.getChildAt(i);
            // Pages are placed by their own index, so a pager that holds children in another order
            // still yields index order; each index from 0 to count - 1 must occur exactly once or
            // the array breaks.
            pages[page.getIndex()] = page;
        }
        return pages;
    }

    /** The page titles, then the marked (effect_item_filterCurrent VISIBLE) ones. */
    private static String describe(ColorFilterView[] pages) {
        // Marked titles join with no separator, so two marked pages would give e.g.
        // "OriginalSepia" and fail the comparison visibly.
        String titles = "", current = "";
        for (ColorFilterView page : pages) {
            String title = ((TextView) page.findViewById(R.id.effect_item_filterTitle)).getText().toString();
            titles += (titles.isEmpty() ? "" : " ") + title;
            if (page.findViewById(R.id.effect_item_filterCurrent).getVisibility() == ViewGroup.VISIBLE)
                current += title;
        }
        return titles + " / current: " + current;
    }
}
