// Stand-in for the HP print SDK's ImageAsset: a bitmap with its printed size.
package com.hp.mss.hpprint.model.asset;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageAsset {
    public enum MeasurementUnits {
        INCHES
    }

    private final Bitmap bitmap;

    // Only the bitmap is kept; units and size are accepted but not used by the stand-in.
    public ImageAsset(Context context, Bitmap bitmap, MeasurementUnits units, float width, float height) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
