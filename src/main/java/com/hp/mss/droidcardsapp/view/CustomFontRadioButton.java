/*
 * Sets a radio button's typeface to a font that FontManager loads from a file name given in an XML
 * attribute.
 */
package com.hp.mss.droidcardsapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.FontManager;

public class CustomFontRadioButton extends RadioButton {

    private String fontName;

    public String getFontName() {
        return fontName;
    }

    public CustomFontRadioButton(Context context) {
        // This constructor does not run init, so a button built in code keeps the default typeface
        // and a null fontName.
        super(context, null);
    }

    public CustomFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFont);
            fontName = a.getString(0);
            // In the layout editor preview the font is not loaded, but fontName is still stored.
            if (!isInEditMode() && fontName != null) {
                setTypeface(FontManager.getFontByFileName(fontName));
            }
            a.recycle();
        }
    }
}
