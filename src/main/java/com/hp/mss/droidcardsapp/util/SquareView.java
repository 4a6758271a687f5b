package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A square view, using the larger measured side as its size.
 * It also can be set to limit the width when in a parent with AT_MOST mode to fit the width in "x" amount of columns
 * See {@link #setAmountColumnsToFitInParent(int)}
 */
public final class SquareView extends LinearLayout {

    /**
     * 0 (or any value below 1) disables the column limit.
     */
    private int mAmountColumnsToFitInParent = 0;

    //Constructors
    public SquareView(Context context){
        super(context);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the amount of columns to fit the parent at "AT_MOST" mode.
     * This is usefull when the width of the view is defined as "wrap content"
     *
     * If the value is 0 it will use default square behaviour
     *
     * @param columns amount of columns the parent width is divided into
     */
    public void setAmountColumnsToFitInParent(int columns)
    {
        this.mAmountColumnsToFitInParent = columns;
    }

    //Override onMeasure to setMeasuredDimension
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read before super.onMeasure, because this is the parent's offered width, not the
        // measured one.
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        // The larger measured side is used so the square covers all of the content.
        final int maxVal = Math.max(measuredWidth, measuredHeight);

        // Limit the width to one column when in 'at most' mode
        if(mAmountColumnsToFitInParent > 0)
        {
            int newWidth = maxVal;
            // The limit applies only in AT_MOST mode with a positive offered width. For example,
            // 900 px and 3 columns cap the width at 300 px.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                if (originalWidth > 0) {
                    int widthBeforeCut = (originalWidth / mAmountColumnsToFitInParent);
                    if (maxVal > widthBeforeCut) {
                        newWidth = widthBeforeCut;
                    }
                }
            }

            // The height follows the capped width, so the view stays square. For example, content
            // of 350 with a 300 cap measures 300x300.
            setMeasuredDimension(newWidth, newWidth);
        }
        else
        {
            setMeasuredDimension(maxVal, maxVal);
        }
    }
}
