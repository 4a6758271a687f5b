/*
 * Draws a radio button with an extra drawable over its normal content, placed according to the
 * button's gravity, and fills its GradientDrawable background with a chosen color. Both values can
 * come from XML attributes when inflated, or from the setters later. The overlay drawable follows
 * the button's drawable state and visibility, so a stateful drawable such as a selector changes
 * with the checked and pressed states.
 */
package com.hp.mss.droidcardsapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;

import com.hp.mss.droidcardsapp.R;

public class CenterCheckRadioButton extends RadioButton {
    /**
     * Last value passed to setColor, returned as-is by getColor; 0 until one is set.
     */
    private int color;
    private Drawable centerButtonDrawable;


    public CenterCheckRadioButton(Context context) {
        this(context, null);
    }


    public CenterCheckRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    /**
     * Reads the styled attributes by position: index 0 is the overlay drawable and index 1 is the
     * color. setColor runs even when the color attribute is absent, using 0, which is fully
     * transparent. With null attrs, as from the one-argument constructor, neither step runs.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CenterCheckRadioButton);
            setCenterButtonDrawable(a.getDrawable(0));
            setColor(a.getColor(1, 0));
            // The TypedArray is recycled only after both values are read, since it must not be
            // used after recycle.
            a.recycle();
        }
    }


    /**
     * The background must be a GradientDrawable, or the cast throws. The background is mutated
     * first, so the color stays with this button and not with others sharing the resource.
     */
    public void setColor(int color) {
        this.color = color;
        final Drawable background = getBackground().mutate();
        GradientDrawable gradientDrawable = (GradientDrawable)background;
        gradientDrawable.setColor(color);
    }


    public int getColor() {
        return color;
    }


    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (centerButtonDrawable != null) {
            // The masks split the gravity into its vertical and horizontal parts so each switch
            // checks one axis; TOP, LEFT and other values fall to the default offset 0.
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            int imageHeight = centerButtonDrawable.getIntrinsicHeight();
            int imageWidth = centerButtonDrawable.getIntrinsicWidth();
            int iXMin;
            int iYMin;

            // Вычисляем координаты области вывода изображения
            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    // Example: a height of 100 and an image height of 40 give iYMin 30, which
                    // leaves 30 px above and below the image.
                    iYMin = ((getHeight() - imageHeight) / 2);
                    break;
                case Gravity.BOTTOM:
                    iYMin = getHeight() - imageHeight;
                    break;
                default:
                    iYMin = 0;
            }
            switch (horizontalGravity) {
                case Gravity.CENTER_HORIZONTAL:
                    iXMin = ((getWidth() - imageWidth) / 2);
                    break;
                case Gravity.RIGHT:
                    iXMin = getWidth() - imageWidth;
                    break;
                default:
                    iXMin = 0;
            }

            // Bounds are recomputed on each draw, so size and gravity changes apply without extra
            // bookkeeping; the image keeps its intrinsic size and is not stretched.
            centerButtonDrawable.setBounds(iXMin, iYMin, iXMin + imageWidth, iYMin + imageHeight);
            // Непосредственно само рисование
            centerButtonDrawable.draw(canvas);
        }
    }


    public void setCenterButtonDrawable(Drawable centerButtonDrawable) {
        // The identity check skips the work when the same drawable is set again. The old drawable
        // loses its callback and scheduled frames, so it can no longer invalidate this view.
        if (this.centerButtonDrawable != centerButtonDrawable) {
            if (this.centerButtonDrawable != null) {
                this.centerButtonDrawable.setCallback(null);
                unscheduleDrawable(this.centerButtonDrawable);
            }
            this.centerButtonDrawable = centerButtonDrawable;

            if (centerButtonDrawable != null) {
                // The callback lets an animated drawable invalidate this view. State and
                // visibility are copied now so the drawable matches the button at once, rather
                // than on the next state change.
                centerButtonDrawable.setCallback(this);
                if (centerButtonDrawable.isStateful()) {
                    centerButtonDrawable.setState(getDrawableState());
                }
                centerButtonDrawable.setVisible(getVisibility() == View.VISIBLE, false);

                // The minimum size grows to fit the drawable; clearing the drawable does not
                // shrink it again.
                setMinWidth(centerButtonDrawable.getIntrinsicWidth());
                setMinHeight(centerButtonDrawable.getIntrinsicHeight());
            }
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();


        // Passes the new state, such as checked or pressed, to the overlay and redraws so a
        // selector shows the matching image.
        if (centerButtonDrawable != null) {
            int[] state = getDrawableState();

            centerButtonDrawable.setState(state);
            invalidate();
        }
    }

}
