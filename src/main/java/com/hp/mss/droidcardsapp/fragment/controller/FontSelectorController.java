/*
 * Makes two radio-group columns act as one font picker, where checking a button in either column
 * clears the other and one outside listener hears the change. setModel binds a text configuration:
 * it checks, with no outside listener attached, the button whose typeface equals the model's, and
 * then installs a listener that writes the checked button's typeface and font name back to the
 * model. The disableListener flag is shared by both column callbacks. It stops the callback that
 * fires when one column clears the other, so a user selection is reported once.
 */
package com.hp.mss.droidcardsapp.fragment.controller;

import android.graphics.Typeface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.fragment.TextEditFragment;
import com.hp.mss.droidcardsapp.view.CustomFontRadioButton;

public class FontSelectorController {
    private final RadioGroup firstColumnGroup;
    private final RadioGroup secondColumnGroup;
    private final View root;
    private TextEditFragment.TextConfiguration model;
    /**
     * True only while a column callback clears the opposite column, so that column's callback
     * returns at once.
     */
    private boolean disableListener;
    /**
     * The outside listener both column callbacks forward to. It may be null.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;

    public FontSelectorController(View root) {
        this.root = root;
        firstColumnGroup = root.findViewById(R.id.select_font_column_0);
        secondColumnGroup = root.findViewById(R.id.select_font_column_1);

        firstColumnGroup.clearCheck();
        secondColumnGroup.clearCheck();

        firstColumnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (disableListener) {
                    return;
                }

                // Only a real selection clears the other column. Android's clearCheck fires that
                // group's callback with -1, and the flag set around it makes that callback return
                // before forwarding.
                if (checkedId != -1) {
                    disableListener = true;
                    secondColumnGroup.clearCheck();
                    disableListener = false;
                }

                // This also forwards -1 when this group is cleared while the flag is off, for
                // example by check().
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(group, checkedId);
                }
            }
        });

        secondColumnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (disableListener) {
                    return;
                }

                if (checkedId != -1) {
                    disableListener = true;
                    firstColumnGroup.clearCheck();
                    disableListener = false;
                }

                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(group, checkedId);
                }
            }
        });
    }

    /**
     * The first column is searched before the second, and the first button whose typeface equals
     * the argument wins. Returns null when neither column has a match.
     */
    public RadioButton findButtonWithTypeface(final Typeface typeface) {
        RadioButton button;

        if ((button = findButtonWithTypeFaceOnGroup(typeface, firstColumnGroup)) != null) {
            return button;
        }

        if ((button = findButtonWithTypeFaceOnGroup(typeface, secondColumnGroup)) != null) {
            return button;
        }

        return null;
    }

    public void setOnCheckedChangeListener(final RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void check(final int id) {
        secondColumnGroup.clearCheck();
        firstColumnGroup.clearCheck();

        // Both columns were cleared first, so at most one column holds a check. An id found in
        // neither group, including -1, leaves both clear.
        if (firstColumnGroup.findViewById(id) != null) {
            firstColumnGroup.check(id);
        } else if (secondColumnGroup.findViewById(id) != null) {
            secondColumnGroup.check(id);
        }
    }

    private static RadioButton findButtonWithTypeFaceOnGroup(final Typeface typeface,
            final RadioGroup radioGroup) {
        int childCount = radioGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = radioGroup.getChildAt(index);
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) child;

                // Typeface.equals is used, so a match needs an equal typeface object, not just the
                // same font name.
                if (radioButton.getTypeface().equals(typeface)) {
                    return radioButton;
                }
            }
        }

        return null;
    }

    public void setModel(final TextEditFragment.TextConfiguration model) {
        this.model = model;
        updateState();
    }

    /**
     * The previous listener is removed before check(), so checking the model's current font, or
     * clearing the check, reaches no listener.
     */
    private void updateState() {
        setOnCheckedChangeListener(null);
        if (model != null) {
            final RadioButton button = findButtonWithTypeface(model.getTypeface());
            check(button != null ? button.getId() : -1);
            // The checked id is looked up from root as a CustomFontRadioButton. The model field is
            // read when the callback runs, so it uses whatever model is current then.
            setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    CustomFontRadioButton checkedRadioButton = root.findViewById(checkedId);
                    Typeface typeface = checkedRadioButton.getTypeface();
                    String fontName = checkedRadioButton.getFontName();

                    if (model != null) {
                        model.setTypeface(typeface, fontName);
                    }
                }
            });
        } else {
            // With no model, both columns are cleared and no outside listener is left, so user
            // taps change nothing outside this class.
            check(-1);
            setOnCheckedChangeListener(null);
        }
    }
}
