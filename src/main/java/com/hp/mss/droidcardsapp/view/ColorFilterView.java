/*
 * Shows one filter preview tile: an ImageView with its own copy of the source image seen through a
 * color filter, a title TextView, and a marker image whose visibility means the tile is selected.
 * It relies on the effect_item_* child views from its inflated layout. The pager adapter sets its
 * index, image, filter and selection.
 */
package com.hp.mss.droidcardsapp.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.R;

public class ColorFilterView extends FrameLayout {
    private ColorMatrixColorFilter filter;
    private Drawable sourceImage;
    /**
     * Position in the filter list. The adapter sets it and reads it back on click to choose the
     * filter.
     */
    private int index;

    public ColorFilterView(Context context) {
        this(context, null);
    }

    public ColorFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClickable(true);
    }

    public void setSourceImage(Drawable sourceImage, int rotation) {
        // newDrawable gives this tile its own Drawable from the shared constant state, because one
        // Drawable instance has a single bounds and callback and cannot back several ImageViews. A
        // null drawable throws here.
        this.sourceImage = sourceImage.getConstantState().newDrawable();
        ImageView imageView = this.findViewById(R.id.effect_item_filterResult);
        imageView.setRotation(rotation);
        imageView.setImageDrawable(this.sourceImage);
        imageView.setColorFilter(filter);
        postInvalidate();
    }

    public void setFilter(ColorMatrixColorFilter filter) {
        this.filter = filter;
        // Before a source image is set, only the field is stored; setSourceImage applies the
        // filter later.
        if (this.sourceImage != null) {
            ImageView imageView = this.findViewById(R.id.effect_item_filterResult);
            imageView.setColorFilter(filter);
            postInvalidate();
        }

    }

    public ColorMatrixColorFilter getFilter() {
        return filter;
    }

    public void setFilterName(String name) {
        ((TextView)this.findViewById(R.id.effect_item_filterTitle)).setText(name);
    }

    public String getFilterName() {
        return ((TextView)this.findViewById(R.id.effect_item_filterTitle)).getText().toString();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setAsSelected(boolean isSelected) {
        ImageView current = this.findViewById(R.id.effect_item_filterCurrent);
        if (isSelected) {
            current.setVisibility(VISIBLE);
        } else {
            current.setVisibility(GONE);
        }
    }

    /**
     * Selection is read from the marker's visibility rather than from a field, so it reflects the
     * last setAsSelected call.
     */
    public boolean isCurrent() {
        return this.findViewById(R.id.effect_item_filterCurrent).getVisibility() == VISIBLE;
    }
}
