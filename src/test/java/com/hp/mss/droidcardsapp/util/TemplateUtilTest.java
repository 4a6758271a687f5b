/*
 * Parses two SVG templates from the app's resources with TemplateUtil.parseSVGMetadata and checks
 * every field it fills: picture and text boxes, colour lists whose first entry becomes the current
 * colour, maximum and current font sizes, card height, preview image, name, sentiment text, font
 * file and text alignment.
 */
package com.hp.mss.droidcardsapp.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.TestSupport;
import com.hp.mss.droidcardsapp.model.TemplateMetadata;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TemplateUtilTest {

    @Test
    public void parseSVGMetadataReadsBoxesColoursFontAndAlignment() {
        TemplateMetadata left = TemplateUtil.parseSVGMetadata(TestSupport.app(), "birthday_2");

        // RectF takes left, top, right, bottom, so the picture box is 300 wide by 300 tall with
        // its corner at (30, 150).
        assertEquals(new RectF(30, 150, 330, 450), left.picBox);
        assertEquals(new RectF(30, 26, 330, 136), left.sentiment.textBox);
        assertEquals(Arrays.asList(0xFF1A237E, 0xFF004D40, 0xFF4A148C), left.cardColors);
        // The current card colour is the first entry of the list above, and the font colour is the
        // first text colour.
        assertEquals(0xFF1A237E, left.cardColor);
        assertEquals(Arrays.asList(0xFFFFD54F, 0xFFFFFFFF, 0xFFFFCC80), left.sentiment.textColors);
        assertEquals(0xFFFFD54F, left.sentiment.fontColor);
        // Maximum and current font sizes are read separately; a delta of 0 demands exact values.
        assertEquals(48f, left.sentiment.maxFontSize, 0f);
        assertEquals(22f, left.sentiment.fontSize, 0f);
        assertEquals(504f, left.cardHeight, 0f);
        assertEquals(2, left.previewImage);
        assertEquals("Party Stars", left.templateName);
        assertEquals("Happy Birthday!\nLet's celebrate", left.sentiment.text);
        assertEquals("DejaVuSansMono.ttf", left.sentiment.fontFileName);
        assertEquals(TemplateMetadata.TextAlignment.LEFT, left.sentiment.textAlignment);

        // No zilch:TextAlignment tag: centred.
        TemplateMetadata centred = TemplateUtil.parseSVGMetadata(TestSupport.app(), "birthday_1");
        assertEquals(TemplateMetadata.TextAlignment.CENTER, centred.sentiment.textAlignment);
    }
}
