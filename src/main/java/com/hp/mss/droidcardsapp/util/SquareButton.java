package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Square layout (mScale 1.0) that fits inside the size offered by the parent by using the smaller
 * side.
 */
public class SquareButton extends LinearLayout {

    //height to width scaling factor
    private final double mScale = 1.0;

    //Constructors
    public SquareButton(Context context){
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //Override onMeasure to setMeasuredDimension
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //get the height and width offered by the parent
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only the size is read and the mode is ignored. An UNSPECIFIED spec with size 0 therefore
        // yields a 0x0 view.
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        //variables for the new width and heights
        int newWidth;
        int newHeight;

        //get what the new values of the width and height will be given the scaling factor
        double factoredHeight = originalHeight * mScale;
        // For example, an offer of 300x200 gives width 300 > 200, so the result is 200x200. An
        // offer of 200x300 gives 200x200 through the else branch. Adding .5 rounds to the nearest
        // pixel.
        double factoredWidth = originalWidth / mScale;

        //check width first
        if( originalWidth > factoredHeight ){
            //the width is too big for the height, shrink the width
            newWidth = (int) (factoredHeight + .5);
            // EXACTLY specs force the children to lay out inside the computed box.
            newHeight = originalHeight;
        }
        else{
            //otherwise derive the height from the width
            newHeight = (int) (factoredWidth + .5);
            newWidth = originalWidth;
        }
        //now actually set the dimensions
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    }
}
