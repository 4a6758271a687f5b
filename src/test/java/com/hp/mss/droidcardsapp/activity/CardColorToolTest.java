/*
 * Exercises the editor's card colour tool on an xhdpi screen, from opening its menu through the
 * first toolbar button to the colour the card is drawn in after a choice. openColourMenu clicks
 * and idles the main looper so the swatch row has real sizes, then swatchColour and cardPixel
 * render views or read the card bitmap and sample single pixels. assertMarked checks that exactly
 * one swatch shows its selection mark. The first test also reopens the editor to prove the choice
 * is saved per template, and the second checks that white swatches and a white text colour option
 * still draw something visible on the white menus.
 */
package com.hp.mss.droidcardsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.TestSupport;
import com.hp.mss.droidcardsapp.view.CenterCheckRadioButton;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * birthday_2: CardColor1..3 = 1A237E, 004D40, 4A148C; applyColor0 at the top, applyColor1 below.
 * On a phone's density: the menu's sizes are raw pixels, and at mdpi's 320 pixels the third swatch
 * gets no room.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CardColorToolTest {

    @Test
    public void chosenColourRecoloursTheCardAndIsKeptForThatCardOnly() throws Exception {
        // The controller is kept so the editor can later be paused, stopped and destroyed, which
        // forces the saved colour to be read back by a new instance.
        ActivityController<CardEditActivity> controller = TestSupport.openEditor("birthday_2");
        final CardEditActivity activity = controller.get();
        ViewGroup swatches = openColourMenu(activity);
        // Swatches come in template order, CardColor1 to CardColor3, and are read as opaque ARGB
        // ints, so each hex value from the class comment gains an 0xFF alpha byte.
        assertEquals(0xFF1A237E, swatchColour(swatches, 0));
        assertEquals(0xFF004D40, swatchColour(swatches, 1));
        assertEquals(0xFF4A148C, swatchColour(swatches, 2));
        // Before any choice, the mark sits on the first swatch.
        assertMarked(swatches, 0);

        swatches.getChildAt(1).performClick();
        // The card is redrawn after the click rather than within it, so the looper is idled until
        // a pixel near the top, in the applyColor0 area, shows CardColor2.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cardPixel(activity, 5, 5) == 0xFF004D40;
            }
        });
        // A point near the bottom, in the applyColor1 area, must take the same colour, so one
        // choice recolours both colour groups.
        assertEquals(0xFF004D40, cardPixel(activity, 5, 480));
        assertMarked(swatches, 1);
        // The key is prefixed with the template name, which is what keeps the choice to this card;
        // the default 0 makes a missing key fail.
        assertEquals(0xFF004D40, activity.getSharedPreferences("CardEditActivity", Context.MODE_PRIVATE)
                .getInt("birthday_2_cardColor", 0));

        // Back finishes the tool's action mode: the menu hides and the toolbar works again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full press is sent, down then up, and the looper is idled so the action mode's
        // teardown has run before visibility is checked.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_card_edit_template_color_view).getVisibility());
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.edit_button_container);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // A clickable first button shows the toolbar is no longer locked by the finished tool.
        assertTrue(toolbar.getChildAt(0).isClickable());
        controller.pause().stop().destroy();

        // A fresh editor for the same card must draw the saved colour at once and mark swatch 1
        // when the menu opens.
        CardEditActivity reopened = TestSupport.openEditor("birthday_2").get();
        assertEquals(0xFF004D40, cardPixel(reopened, 5, 5));
        assertMarked(openColourMenu(reopened), 1);

        // Another template is unaffected by the saved birthday_2 choice and still shows its own
        // colour.
        assertEquals(0xFFFFF3E0, cardPixel(TestSupport.openEditor("birthday_1").get(), 5, 5));
    }

    @Test
    public void whiteCardAndTextColoursShowOnTheWhiteMenus() throws Exception {
        ViewGroup swatches = openColourMenu(TestSupport.openEditor("love_1").get());
        assertEquals(0xFFFFFFFF, swatchColour(swatches, 1));
        // Every swatch, the white one at index 1 included, must change at least one pixel when
        // drawn over white.
        for (int i = 0; i < swatches.getChildCount(); i++) {
            assertTrue("card colour " + i, shownOnWhite(swatches.getChildAt(i)));
        }
        // The text colour option is inflated on its own, outside any window, so it is given its
        // colour and an 80 x 80 layout by hand before it can be drawn.
        View tools = LayoutInflater.from(TestSupport.app()).inflate(R.layout.view_text_edit_font_settings_tool, null);
        CenterCheckRadioButton option = (CenterCheckRadioButton) tools.findViewById(R.id.font_settings_text_color_option_0);
        option.setColor(0xFFFFFFFF);
        option.layout(0, 0, 80, 80);
        assertTrue("text colour", shownOnWhite(option));
    }

    /** Whether the view, drawn over white, changes any pixel. */
    private static boolean shownOnWhite(View view) {
        // The view must already have a nonzero size, as Bitmap.createBitmap throws for a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0xFFFFFFFF) return true;
        // The scan stops at the first pixel that is not white, so false means the view drew
        // nothing distinguishable from the white background.
        return false;
    }

    /** Taps the toolbar's Color button and lets the menu lay out; returns the row of swatches. */
    private static ViewGroup openColourMenu(CardEditActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.edit_button_container)).getChildAt(0).performClick();
        // idleFor advances the looper clock by 100 ms, so tasks posted with a delay inside that
        // window also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_card_edit_template_color_view).getVisibility());
        return (ViewGroup) activity.findViewById(R.id.id_color_select_view);
    }

    /** The colour the swatch shows, read from its drawing (clear of the border and the mark). */
    private static int swatchColour(ViewGroup swatches, int index) {
        View swatch = swatches.getChildAt(index);
        // This turns the narrow-screen case from the class comment, where a swatch gets no room,
        // into a clear failure naming the swatch instead of an exception from createBitmap.
        assertTrue("swatch " + index + " has no size", swatch.getWidth() > 0 && swatch.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(), Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(bitmap));
        // Sampling at a quarter of each side, e.g. (25, 25) in a 100 x 100 swatch, lands inside
        // the fill.
        return bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
    }

    /**
     * The mark must be visible on the chosen swatch and on no other; comparing the two booleans
     * catches both a missing mark and a stray one.
     */
    private static void assertMarked(ViewGroup swatches, int marked) {
        for (int i = 0; i < swatches.getChildCount(); i++) {
            int visibility = swatches.getChildAt(i).findViewById(R.id.color_button_selected).getVisibility();
            assertEquals("mark on swatch " + i, i == marked, visibility == View.VISIBLE);
        }
    }

    /** The rendered card's pixel at template coordinates (360 x 504 units). */
    private static int cardPixel(CardEditActivity activity, int x, int y) {
        ImageView overlay = (ImageView) activity.findViewById(R.id.id_template_bitmap);
        Bitmap card = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        // Template units scale to bitmap pixels with integer division: in a 720 x 1008 bitmap, (5,
        // 480) maps to (10, 960).
        return card.getPixel(x * card.getWidth() / 360, y * card.getHeight() / 504);
    }
}
