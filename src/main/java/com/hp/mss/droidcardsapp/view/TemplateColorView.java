/*
 * Shows a row of square color swatches, built once from a list of colors, with a marker child
 * visible on the selected swatch. Clicking another swatch reports its color to the hosting
 * context, which must implement OnColorSelectedListener, and then moves the marker. enabledButton
 * holds the index of the marked swatch and is shared by both setColors overloads and the click
 * handlers.
 */
package com.hp.mss.droidcardsapp.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.SquareButton;

import java.util.ArrayList;
import java.util.List;

public class TemplateColorView extends RelativeLayout {

    LinearLayout colorButtonsLayout;
    ArrayList<SquareButton> squareButtons;
    OnColorSelectedListener colorListener;
    /**
     * Index into squareButtons of the swatch that shows the marker; starts at the first.
     */
    int enabledButton = 0;

    public interface OnColorSelectedListener {
        void onColorSelected(int selectedColor);
    }

    public TemplateColorView(Context context) {

        super(context);
        init();
    }

    public TemplateColorView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public TemplateColorView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    /**
     * Example: colors red, green and blue with green selected give enabledButton 1. contains and
     * indexOf compare boxed Integer values.
     */
    public void setColors(List<Integer> colors, int selectedColor) {

        // Falls back to the first swatch when the selected color is not in the list. Buttons that
        // already exist move their marker to it.
        enabledButton = (colors.contains(selectedColor)) ? colors.indexOf(selectedColor) : 0;
        // When the swatches already exist, only the markers change; the new color list is not
        // applied to them.
        if (squareButtons != null)
            for (int i = 0; i < squareButtons.size(); i++)
                squareButtons.get(i).findViewById(R.id.color_button_selected).setVisibility(i == enabledButton ? View.VISIBLE : View.INVISIBLE);
        setColors(colors);
    }

    public void setColors(final List<Integer> colors) {
        // Swatches are built only on the first call; later calls leave the existing buttons and
        // their colors as they are.
        if(this.colorButtonsLayout == null) {
            this.colorButtonsLayout = new LinearLayout(getContext());
            this.colorButtonsLayout.setId(R.id.id_color_select_view);
            addView(this.colorButtonsLayout);
            setGravity(Gravity.CENTER);

            squareButtons = new ArrayList<SquareButton>();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for(int i = 0; i < colors.size(); i++) {

                final SquareButton button = (SquareButton) inflater.inflate(R.layout.activity_card_edit_color_button, this.colorButtonsLayout, false);
                putParams(button);
                // The button background must be a GradientDrawable for the cast and the tint to
                // work. It is mutated so each swatch keeps its own color.
                GradientDrawable gd = (GradientDrawable) button.getBackground().mutate();
                gd.setColor(colors.get(i));
                // The starting marker comes from enabledButton, so calling setColors(colors,
                // selected) first decides which swatch begins marked.
                if (i == enabledButton) {
                    button.findViewById(R.id.color_button_selected).setVisibility(View.VISIBLE);
                }
                // Copied to a final local so each click handler keeps its own position.
                final int colorIndex = i;
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Clicking the marked swatch does nothing. Otherwise the listener is told
                        // first, then the marker moves from the old swatch to this one. colors is
                        // the list from the first call.
                        if (colorIndex != enabledButton) {
                            colorListener.onColorSelected(colors.get(colorIndex));
                            v.findViewById(R.id.color_button_selected).setVisibility(View.VISIBLE);
                            squareButtons.get(enabledButton).findViewById(R.id.color_button_selected).setVisibility(View.INVISIBLE);
                            enabledButton = colorIndex;
                            }
                    }
                });
                squareButtons.add(button);
                this.colorButtonsLayout.addView(button);
            }
        }
    }

    private void putParams(SquareButton button) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels: 20 on the left and right, 40 on the top and bottom.
        lp.setMargins(20, 40, 20,40);
        button.setLayoutParams(lp);
    }

    public void init() {
        // Throws ClassCastException during construction if the hosting context does not implement
        // OnColorSelectedListener; the click handlers then call it without a null check.
        colorListener = (OnColorSelectedListener) getContext();
    }
}
