/*
 * Binds a text configuration to three colour radio buttons and a text-size seek bar, taking the
 * palette and size range from template metadata. setMetadata paints the buttons from the
 * sentiment's textColors and setModel stores the configuration. Both call updateState, which does
 * nothing until both are set, then checks the button whose palette index matches the model's
 * colour and positions the seek bar. User changes flow back to the model: the checked option maps
 * to textColors index 0 to 2, and seek progress is offset by minFontSize.
 */
package com.hp.mss.droidcardsapp.fragment.controller;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.fragment.TextEditFragment;
import com.hp.mss.droidcardsapp.model.TemplateMetadata;
import com.hp.mss.droidcardsapp.view.CenterCheckRadioButton;

public class TextSettingsController {
    private final RadioGroup textColorRadioGroup;
    private final SeekBar textSizeSeek;
    private TextEditFragment.TextConfiguration model;
    private TemplateMetadata metadata;

    public TextSettingsController(View root) {
        textColorRadioGroup = root.findViewById(R.id.font_settings_text_color_options);
        textColorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Any other id matches no case and leaves the model's colour unchanged. This
                // includes -1, which updateState passes when the model's colour is not in the
                // palette.
                switch (checkedId) {
                    case R.id.font_settings_text_color_option_0:
                        model.setTextColor(metadata.sentiment.textColors.get(0));
                        break;
                    case R.id.font_settings_text_color_option_1:
                        model.setTextColor(metadata.sentiment.textColors.get(1));
                        break;
                    case R.id.font_settings_text_color_option_2:
                        model.setTextColor(metadata.sentiment.textColors.get(2));
                        break;
                }
            }
        });

        textSizeSeek = root.findViewById(R.id.font_settings_text_size_seek);
        textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The fromUser check keeps setProgress in updateState from writing a size back to
                // the model. Example: with minFontSize 10, progress 6 sets size 16.
                if (fromUser) {
                    model.setTextSize((int) (progress + metadata.sentiment.minFontSize));
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
    }

    /**
     * Any index outside 0 to 2, including the -1 that indexOf returns on a miss, gives null.
     */
    public CenterCheckRadioButton getButtonForIndex(int index) {
        switch (index) {
            case 0:
                return textColorRadioGroup.findViewById(R.id.font_settings_text_color_option_0);
            case 1:
                return textColorRadioGroup.findViewById(R.id.font_settings_text_color_option_1);
            case 2:
                return textColorRadioGroup.findViewById(R.id.font_settings_text_color_option_2);
            default:
                return null;
        }
    }

    public void setColor(int index, int color) {
        final CenterCheckRadioButton button = getButtonForIndex(index);
        if (button != null) {
            button.setColor(color);
        }
    }

    public void setMetadata(TemplateMetadata metadata) {
        this.metadata = metadata;
        // Palette entries past the third have no button, so setColor skips them.
        int size = metadata.sentiment.textColors.size();
        for (int index = 0; index < size; index++) {
            setColor(index, metadata.sentiment.textColors.get(index));
        }
        updateState();
    }

    public void setModel(final TextEditFragment.TextConfiguration model) {
        this.model = model;
        updateState();
    }

    private void updateState() {
        if (metadata != null && model != null) {
            final CenterCheckRadioButton button = getButtonForIndex(
                    metadata.sentiment.textColors.indexOf(model.getTextColor()));

            // A model colour that is not in the palette gives -1, which clears the group.
            textColorRadioGroup.check(button != null ? button.getId() : -1);

            // setMax runs before setProgress so the progress is not clamped to an older maximum.
            // Example: with sizes 8 to 20 the maximum is 12, and a model size of 14 gives progress
            // 6. The casts truncate fractional sizes.
            textSizeSeek.setMax((int) (metadata.sentiment.maxFontSize - metadata.sentiment.minFontSize));
            textSizeSeek.setProgress((int) (model.getTextSize() - metadata.sentiment.minFontSize));
        }
    }
}
