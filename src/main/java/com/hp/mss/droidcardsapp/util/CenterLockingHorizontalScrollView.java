/*
 * A horizontal scroller that smooth-scrolls the child of its select_card row spanning the
 * viewport's middle into the center, both after a fling settles and on every measure pass. fling
 * raises isFling, and onScrollChanged watches for the scroll to nearly stop and then fires the end
 * listener. The constructor installs a listener that calls scrollToCenter.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.hp.mss.droidcardsapp.R;

public class CenterLockingHorizontalScrollView extends HorizontalScrollView {

    /**
     * Only fling sets this, and it is cleared once that fling's end is detected, so plain drags
     * and the centering scroll itself never fire the end listener.
     */
    public boolean isFling;
    private OnEndScrollListener onEndScrollListener;

    public CenterLockingHorizontalScrollView(Context context) {
        this(context, null, 0);
    }

    public CenterLockingHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterLockingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setSmoothScrollingEnabled(true);

        OnEndScrollListener endListener = new OnEndScrollListener() {
            @Override
            public void onEndScroll() {
                scrollToCenter();
            }
        };
        setOnEndScrollListener(endListener);
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        isFling = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A step of under 2 px counts as the fling coming to rest, and reaching the left edge (l
        // == 0) counts as an end too. Clearing the flag afterwards makes each fling fire the
        // listener once.
        if (isFling && (Math.abs(l - oldl) < 2 || l == 0)) {
            if (onEndScrollListener != null) {
                onEndScrollListener.onEndScroll();
            }
            isFling = false;
        }
    }

    public OnEndScrollListener getOnEndScrollListener() {
        return onEndScrollListener;
    }

    public void setOnEndScrollListener(OnEndScrollListener onEndScrollListener) {
        this.onEndScrollListener = onEndScrollListener;
    }

    public void scrollToCenter() {
        // The content x coordinate at the middle of the visible area.
        int center = getScrollX()+getWidth()/2;

        // Requires a descendant LinearLayout with id select_card; only its direct children are
        // checked.
        LinearLayout layout = findViewById(R.id.select_card);
        int counts = layout.getChildCount();

        View item;
        int offset = 0;
        int currentStart, currentW;
        for (int i=0; i<counts; i++) {
            item = layout.getChildAt(i);

            currentStart = item.getLeft();
            currentW = item.getWidth();

            // The first child whose span includes the center wins, so a center on a shared edge
            // picks the left child; if no child spans it, nothing scrolls.
            if (center>= currentStart && center<= currentStart+currentW) {
                // For example, scrollX 300 and width 400 give center = 500. A child at left 450
                // with width 200 gives offset = 450 + 100 - 500 = 50, so the view scrolls 50 px
                // right.
                offset = currentStart+currentW/2-center;
                this.smoothScrollBy(offset, 0);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-centers after every measure pass, so a change in size keeps the centered child in the
        // middle.
        scrollToCenter();
    }

    public interface OnEndScrollListener {
        void onEndScroll();
    }
}
