// Stand-in for the HP print SDK's ImagePrintItem: an image asset to print on one media size.
package com.hp.mss.hpprint.model;

import android.print.PrintAttributes;

import com.hp.mss.hpprint.model.asset.ImageAsset;

public class ImagePrintItem extends PrintItem {
    private final ImageAsset asset;

    // Media size and scale type are accepted but not used by the stand-in.
    public ImagePrintItem(PrintAttributes.MediaSize mediaSize, ScaleType scaleType, ImageAsset asset) {
        this.asset = asset;
    }

    public ImageAsset getAsset() {
        return asset;
    }
}
