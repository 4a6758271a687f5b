/*
 * A TextView that reads a font file name from its CustomFont XML attribute and applies the
 * Typeface FontManager returns for it, so FontManager must hold a context before such views
 * inflate.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.R;

public class CustomFont extends TextView {
	public CustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public CustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomFont(Context context) {
		super(context);
		init(null);
	}

	private void init(AttributeSet attrs) {
		// Skipped in the layout editor, so previews show the default font.
		if (!isInEditMode()) {
			if (attrs != null) {
				TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFont);
				// Index 0 is the first attribute of the CustomFont styleable; null means it was
				// not set, and the default font stays.
				String typefaceAssetPath = ta.getString(0);
				if (typefaceAssetPath != null) {
					setTypeface(FontManager.getFontByFileName(typefaceAssetPath));
				}
				ta.recycle();
			}
		}
	}
}
