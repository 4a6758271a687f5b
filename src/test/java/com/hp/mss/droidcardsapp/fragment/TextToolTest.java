package com.hp.mss.droidcardsapp.fragment;

import static com.hp.mss.droidcardsapp.TestSupport.app;
import static com.hp.mss.droidcardsapp.TestSupport.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.activity.CardEditActivity;
import com.hp.mss.droidcardsapp.view.CenterCheckRadioButton;
import com.hp.mss.droidcardsapp.view.SentimentEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class TextToolTest {

    @Test
    public void textToolChangesMessageFontColourAndSizeAndKeepsThemForTheCard() throws Exception {
        ActivityController<CardEditActivity> controller = openEditor("birthday_1");
        CardEditActivity activity = controller.get();
        TextView text = (TextView) activity.findViewById(R.id.sentiment_edit_text);
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.edit_button_container);
        View textButton = toolbar.getChildAt(3);
        assertEquals("Text", ((TextView) textButton.findViewById(R.id.edit_button_text)).getText());
        textButton.performClick();
        idle();
        TextEditFragment tool = (TextEditFragment) activity.getFragmentManager().findFragmentById(R.id.card_edit_tool_box);
        View panel = tool.getView();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tool.onKeyboardShown(300); // as the KeyboardDetector reports it; the window is then laid out again
        panel.requestLayout();
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(checked(panel, R.id.text_tool_keyboard));
        assertTrue(text.hasFocus());
        text.setText("Dear Ann");

        panel.findViewById(R.id.text_tool_fonts).performClick();
        idle();
        assertTrue(checked(panel, R.id.font_lobster_two));
        View serif = panel.findViewById(R.id.font_dejavu_serif);
        serif.performClick();
        assertSame(((TextView) serif).getTypeface(), text.getTypeface());

        panel.findViewById(R.id.text_tool_font_settings).performClick();
        idle();
        int[] colours = {0xFFBF360C, 0xFF0D47A1, 0xFF6A1B9A};
        int[] options = {R.id.font_settings_text_color_option_0, R.id.font_settings_text_color_option_1,
                R.id.font_settings_text_color_option_2};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], ((CenterCheckRadioButton) panel.findViewById(options[i])).getColor());
            assertEquals(i == 0, checked(panel, options[i]));
        }
        SeekBar seek = (SeekBar) panel.findViewById(R.id.font_settings_text_size_seek);
        int minFontSize = 5; // 5 dp at density 1; the template's MaxFontSize is 48
        assertEquals(48 - minFontSize, seek.getMax());
        panel.findViewById(options[1]).performClick();
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 20, true);
        assertEquals(colours[1], text.getCurrentTextColor());
        assertEquals(20 + minFontSize, text.getTextSize(), 0.01);

        controller.pause().stop().destroy();
        TextView again = (TextView) openEditor("birthday_1").get().findViewById(R.id.sentiment_edit_text);
        assertEquals("Dear Ann", again.getText().toString());
        assertSame(text.getTypeface(), again.getTypeface());
        assertEquals(colours[1], again.getCurrentTextColor());
        assertEquals(20 + minFontSize, again.getTextSize(), 0.01);
    }

    @Test
    public void sentimentEditTextDrawsTheTooLongBorderOnlyWhenTheTextDoesNotFit() {
        SentimentEditText text = new SentimentEditText(app());
        text.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        text.setText("Hi");
        int okCorner = cornerPixel(text);
        assertFalse(text.isTextFlooding());

        text.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        int tooLong = app().getResources().getColor(R.color.HPTextTooLongBorderColor);
        assertEquals(tooLong, cornerPixel(text));
        assertTrue(text.isTextFlooding());
        assertNotEquals(tooLong, okCorner);
    }

    /** Lays the view out at 300 x 100 and reads its bottom-right corner, where the "too long" label goes. */
    private static int cornerPixel(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(297, 97);
    }

    private static boolean checked(View panel, int id) {
        return ((CompoundButton) panel.findViewById(id)).isChecked();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
