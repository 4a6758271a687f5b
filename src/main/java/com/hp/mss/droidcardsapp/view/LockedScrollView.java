/*
 * Lays out children like a linear layout but can be forced to a fixed measured height. Every
 * constructor marks it as a scroll container, which the window uses to decide whether to resize or
 * pan when the soft keyboard opens.
 */
package com.hp.mss.droidcardsapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LockedScrollView extends LinearLayout {
    public LockedScrollView(Context context) {
        super(context);
        setScrollContainer(true);
    }

    public LockedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollContainer(true);
    }

    public LockedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScrollContainer(true);
    }

    @TargetApi(21)
    public LockedScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setScrollContainer(true);
    }


    /**
     * Height in pixels to measure with, or 0 to use the parent's height spec. Example: 1500
     * produces an EXACTLY 1500 spec whatever the parent offers.
     */
    private int virtualHeight;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, virtualHeight == 0 ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(virtualHeight, MeasureSpec.EXACTLY));
    }

    public int getVirtualHeight() {
        return virtualHeight;
    }

    public void setVirtualHeight(int virtualHeight) {
        this.virtualHeight = virtualHeight;
        // requestLayout makes the new height apply on the next measure pass.
        requestLayout();
    }
}
