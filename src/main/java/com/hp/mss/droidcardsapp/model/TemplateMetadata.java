/*
 * Describes a card template: its preview image, card colour and name, its height, its photo box
 * and its available card colours. It also holds one Sentiment block with the text, font, colour,
 * size range, text box, selectable text colours and alignment.
 */
package com.hp.mss.droidcardsapp.model;

import android.graphics.RectF;

import java.util.ArrayList;

public class TemplateMetadata {

    public int previewImage;
    public int cardColor;

    public String templateName;

    public float cardHeight;
    public Sentiment sentiment = null;
    public RectF picBox = null;

    public ArrayList<Integer> cardColors = new ArrayList<Integer>();

    public static enum TextAlignment { CENTER, LEFT, RIGHT };

    @SuppressWarnings("UnusedDeclaration")
    public static class Sentiment {
        public String text = "";

        public String fontFileName = null;
        public String fontFamily = null;

        public int fontColor = 0;
        public String fontColorString = null;

        /**
         * minFontSize and maxFontSize set the text-size seek range used by the text settings
         * controller. With the defaults, 1 to 12 gives a seek maximum of 11.
         */
        public float fontSize = 12;
        public float minFontSize = 1;
        public float maxFontSize = 12;

        public RectF textBox = null;

        public ArrayList<Integer> textColors = new ArrayList<Integer>();

        public TextAlignment textAlignment = TextAlignment.CENTER;
    }
}
