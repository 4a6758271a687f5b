/*
 * Checks that a freshly opened thanks_1 editor renders its template, placeholder photo, message
 * and toolbar as the template describes, reading each view directly after TestSupport.openEditor
 * returns.
 */
package com.hp.mss.droidcardsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.TestSupport;
import com.hp.mss.droidcardsapp.multitouch.PhotoSortrView;
import com.hp.mss.droidcardsapp.util.FontManager;
import com.hp.mss.droidcardsapp.util.JSONParser;
import com.hp.mss.droidcardsapp.view.SentimentEditText;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CardEditLoadTest {

    @Test
    public void rendersTheTemplateWithPlaceholderPhotoMessageAndUnlockedToolbar() throws Exception {
        CardEditActivity activity = TestSupport.openEditor("thanks_1").get();

        // The card is read from the overlay's bitmap and sampled at the horizontal middle, seven
        // tenths of the way down.
        Bitmap card = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.id_template_bitmap)).getDrawable()).getBitmap();
        // The card body (applyColor0) outside the photo hole shows CardColor1.
        assertEquals(0xFFE8F5E9, card.getPixel(card.getWidth() / 2, card.getHeight() * 7 / 10));

        PhotoSortrView photoHole = (PhotoSortrView) activity.findViewById(R.id.id_photo_hole);
        // The shadow records which resource created the drawable, which identifies the placeholder
        // image shown in the photo hole.
        assertEquals(R.drawable.pi_3, shadowOf(photoHole.getImage()).getCreatedFromResId());
        assertNotNull(activity.findViewById(R.id.id_camera_icon));

        SentimentEditText text = (SentimentEditText) activity.findViewById(R.id.sentiment_edit_text);
        assertEquals("Thank you\nso much!", text.getText().toString());
        assertEquals(0xFF1B5E20, text.getCurrentTextColor());
        // Only the horizontal bits of the gravity are compared, so any vertical gravity the
        // template sets does not matter.
        assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The font name maps through JSONParser's font table to a file name, and assertSame
        // requires FontManager to hand back the very Typeface instance the text view uses.
        String fontFile = JSONParser.getFontTable(activity).getString("DejaVu Serif");
        assertSame(FontManager.getFontByFileName(fontFile), text.getTypeface());

        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.edit_button_container);
        // This order fixes the toolbar indexes the other editor tests click by: 0 Color, 1 Photo,
        // 2 Filter, 3 Text.
        String[] names = {"Color", "Photo", "Filter", "Text"};
        assertEquals(names.length, toolbar.getChildCount());
        for (int i = 0; i < names.length; i++) {
            TextView label = (TextView) toolbar.getChildAt(i).findViewById(R.id.edit_button_text);
            assertEquals(names[i], label.getText().toString());
            // A button that is not clickable counts as locked, which must not be the case on a
            // freshly opened card.
            assertTrue(names[i] + " is locked", toolbar.getChildAt(i).isClickable());
        }
    }
}
