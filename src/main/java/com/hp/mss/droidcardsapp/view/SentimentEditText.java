/*
 * Draws a dashed rectangle around a multi-line text field's visible area and switches it to the
 * overflow style, with a message label in the bottom-right corner, when the laid-out text is
 * taller than the field. The constructor builds the paints and paddings once from resources.
 * onSizeChanged recomputes the border path and label box for the current size, and onDraw uses
 * them. Text changes report overflow transitions to an optional listener, and the Back key is
 * reported to a second callback before the input method handles it.
 */
package com.hp.mss.droidcardsapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.hp.mss.droidcardsapp.R;

/**
 * Edit text with sentiment - colored border corresponding to number of text's lines
 *
 * working modes:
 * - sentiment mode - long text shows red rectangular border; short text shows white rectangular border
 * - suppressed sentiment mode - no border is drawn
 */
public class SentimentEditText extends AppCompatEditText {
    private final Paint borderOkPaint = new Paint();
    private final Paint borderNOkPaint = new Paint();
    private final Paint borderNOkTextPaint = new Paint();
    private final Paint borderNOkTextBackgroundPaint = new Paint();
    private Path borderPath;
    /**
     * Overflow state at the last text change, so the listener fires only on transitions.
     */
    private boolean wasFlooding;
    private boolean suppressBorder;
    private OnOverflowListener overflowListener;
    private OnBackButtonPressed onBackButtonPressed;

    private final Rect textTooLongBounds = new Rect();
    private String textTooLongMessage = "";
    private int textTooLongHorizontalPadding;
    private int textTooLongVerticalPadding;

    public SentimentEditText(Context context) {
        this(context, null);
    }

    public SentimentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = context.getResources();
        // Dash pattern of 4 dp drawn and 4 dp gap, shared by both border paints.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics())
        }, 0);

        borderOkPaint.setColor(r.getColor(R.color.HPTextOkBorderColor));
        borderOkPaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.text_ok_border_width));
        borderOkPaint.setPathEffect(dashPathEffect);
        borderOkPaint.setStyle(Paint.Style.STROKE);

        borderNOkPaint.setColor(r.getColor(R.color.HPTextTooLongBorderColor));
        borderNOkPaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.text_nok_border_width));
        borderNOkPaint.setPathEffect(dashPathEffect);
        borderNOkPaint.setStyle(Paint.Style.STROKE);

        borderNOkTextBackgroundPaint.setColor(r.getColor(R.color.HPTextTooLongBorderColor));
        borderNOkTextBackgroundPaint.setStyle(Paint.Style.FILL);

        borderNOkTextPaint.setColor(r.getColor(R.color.HPTextTooLongTextColor));
        borderNOkTextPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            // Asset fonts are not loaded in the layout editor preview.
            borderNOkTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), r.getString(R.string.text_too_long_font)));
        }
        borderNOkTextPaint.setTextSize(r.getDimensionPixelSize(R.dimen.text_nok_font_size));

        textTooLongHorizontalPadding = r.getDimensionPixelOffset(R.dimen.text_nok_text_border_horizontal_padding);
        textTooLongVerticalPadding = r.getDimensionPixelOffset(R.dimen.text_nok_text_border_vertical_padding);

        textTooLongMessage = getResources().getString(R.string.text_too_long_message);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The rectangle is inset by the normal border width on each side so the stroke stays
        // inside the view; for example w 300, h 200 and border 2 give (2,2) to (298,198). onDraw
        // uses this path, so it must be built before the first draw.
        borderPath = new Path();
        int border = getResources().getDimensionPixelSize(R.dimen.text_ok_border_width);
        borderPath.moveTo(0,0);
        borderPath.addRect(border, border, w - border, h - border, Path.Direction.CCW);

        // The label box starts as the message's text bounds, grows by the paddings on every side,
        // and moves to the bottom-right corner. Example: 100×20 text with paddings 8 and 4 becomes
        // 116×28, placed at left 184 and top 172 in a 300×200 view.
        borderNOkTextPaint.getTextBounds(textTooLongMessage, 0, textTooLongMessage.length(), textTooLongBounds);
        textTooLongBounds.inset(-textTooLongHorizontalPadding, -textTooLongVerticalPadding);
        textTooLongBounds.offsetTo(w - textTooLongBounds.width(), h - textTooLongBounds.height());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (!suppressBorder) {
            float left = getScrollX();
            float top = getScrollY();
            // The layer and the translation start at the current scroll offset, so the border and
            // label stay over the visible area while the text scrolls beneath them.
            canvas.saveLayer(left, top, left + canvas.getWidth(), top + canvas.getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.translate(left, top);
            if (isTextFlooding()) {
                canvas.drawPath(borderPath, borderNOkPaint);
                canvas.drawRect(textTooLongBounds, borderNOkTextBackgroundPaint);
                // The text starts after the left padding, with its baseline one vertical padding
                // above the bottom of the filled box.
                canvas.drawText(textTooLongMessage, textTooLongBounds.left + textTooLongHorizontalPadding, textTooLongBounds.bottom - textTooLongVerticalPadding, borderNOkTextPaint);
            } else {
                canvas.drawPath(borderPath, borderOkPaint);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        // Example: going from 5 to 6 lines of 40 px in a 220 px field raises the total from 200 to
        // 240, which crosses the height, so the listener gets true once; further lines send
        // nothing.
        if(isTextFlooding() != wasFlooding) {
            wasFlooding = isTextFlooding();
            if(overflowListener != null) {
                overflowListener.onFloodChanged(this, isTextFlooding());
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(onBackButtonPressed != null) {
                onBackButtonPressed.onBackButtonPressed();
            }
            // Returning false lets Back continue to its normal handling, such as closing the
            // keyboard, after the callback runs.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOverflowListener(OnOverflowListener overflowListener) {
        this.overflowListener = overflowListener;
    }

    public void setOnBackButtonPressed(OnBackButtonPressed onBackButtonPressed) {
        this.onBackButtonPressed = onBackButtonPressed;
    }

    public boolean isTextFlooding() {
        // Compares the height of all lines with the whole view height, without subtracting
        // padding. Before layout, when the height is 0, any text with at least one line counts as
        // flooding.
        return getLineCount() * getLineHeight() > getHeight();
    }

    public boolean isSuppressBorder() {
        return suppressBorder;
    }

    public void setSuppressBorder(boolean suppressBorder) {
        this.suppressBorder = suppressBorder;
        invalidate();
        // The listener is called here even when the state has not changed, and the value it gets
        // does not depend on suppressBorder.
        if(overflowListener != null) {
            overflowListener.onFloodChanged(this, isTextFlooding());
        }
    }

    public interface OnOverflowListener {
        void onFloodChanged(SentimentEditText sentimentEditText, boolean isFlooded);
    }

    public interface OnBackButtonPressed {
        void onBackButtonPressed();
    }
}
