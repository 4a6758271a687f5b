/*
 * Builds four fixed color filters once, when the class loads, by composing Android ColorMatrix
 * operations. It exposes them as named constants and as two arrays that line up by index, so a
 * picker can show NAMES_ARRAY[i] and apply ARRAY[i].
 */
package com.hp.mss.droidcardsapp.util;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class CardColorFilter {

    public static final ColorMatrixColorFilter ORIGINAL;
    public static final ColorMatrixColorFilter VINTAGE;
    public static final ColorMatrixColorFilter BLACK_WHITE;
    public static final ColorMatrixColorFilter SEPIA;

    public static final ColorMatrixColorFilter[] ARRAY;
    public static final String[] NAMES_ARRAY;

    static {
        ORIGINAL = new ColorMatrixColorFilter(new ColorMatrix());

        ColorMatrix vintageCM = new ColorMatrix();
        vintageCM.set(new float[] {
                0.59970236f, 0.34553242f, -0.27082986f, 0f, 47.43192673f,
                -0.03770325f, 0.86095774f, 0.15059553f, 0f, -36.96841431f,
                0.24113636f, -0.07441038f, 0.44972181f, 0f, -7.56207514f,
                0f, 0f, 0f, 1f, 0f
        });
        ColorMatrix totalCM = new ColorMatrix();
        // totalCM starts as the identity matrix, so this concatenation leaves it equal to the
        // vintage matrix.
        totalCM.setConcat(vintageCM, totalCM);
        VINTAGE = new ColorMatrixColorFilter(totalCM);

        ColorMatrix grayscaleCM = new ColorMatrix();
        grayscaleCM.setSaturation(0);
        BLACK_WHITE = new ColorMatrixColorFilter(grayscaleCM);

        ColorMatrix sepiaCM = new ColorMatrix();
        sepiaCM.setSaturation(0);
        ColorMatrix changeLinearCM = new ColorMatrix();
        changeLinearCM.setScale(1, 0.95f, 0.82f, 1);
        // Saturation is removed first and the channel scale is applied second, so a pixel turns
        // gray and then gets tinted: a gray level of 200 ends as red 200, green 190 and blue 164.
        sepiaCM.setConcat(changeLinearCM, sepiaCM);
        SEPIA = new ColorMatrixColorFilter(sepiaCM);

        // This order must match NAMES_ARRAY entry for entry; index 2 is SEPIA in one array and
        // "Sepia" in the other.
        ARRAY = new ColorMatrixColorFilter[] {ORIGINAL, BLACK_WHITE, SEPIA, VINTAGE};
        NAMES_ARRAY = new String[] {"Original", "B&W", "Sepia", "Vintage"};
    }
}
