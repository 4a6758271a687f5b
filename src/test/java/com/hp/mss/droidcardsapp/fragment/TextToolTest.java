/*
 * Drives the card editor's text tool under Robolectric and checks layout while an emulated soft
 * keyboard shrinks the window. It switches font, colour and size, then checks that they persist
 * when the editor is reopened, and it checks the zoomed message and toolbar in portrait and
 * landscape. The keyboard is emulated in two steps: the fragment gets the height through
 * onKeyboardShown, and resizeForKeyboard pads the content view by that height whenever the input
 * method manager reports soft input visible. After each click or layout request, idle runs the
 * main looper 500 ms ahead so animations finish before views are measured.
 */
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
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.activity.CardEditActivity;
import com.hp.mss.droidcardsapp.view.CenterCheckRadioButton;
import com.hp.mss.droidcardsapp.view.SentimentEditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
public class TextToolTest {

    @Test
    public void textToolChangesMessageFontColourAndSizeAndKeepsThemForTheCard() throws Exception {
        ActivityController<CardEditActivity> controller = openEditor("birthday_1");
        CardEditActivity activity = controller.get();
        TextView text = (TextView) activity.findViewById(R.id.sentiment_edit_text);
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.edit_button_container);
        // The fourth toolbar button (index 3) is expected to be Text; checking its label makes a
        // reordered toolbar fail here.
        View textButton = toolbar.getChildAt(3);
        assertEquals("Text", ((TextView) textButton.findViewById(R.id.edit_button_text)).getText());
        textButton.performClick();
        idle();
        TextEditFragment tool = (TextEditFragment) activity.getFragmentManager().findFragmentById(R.id.card_edit_tool_box);
        View panel = tool.getView();
        // The panel stays invisible until a keyboard height has been reported.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tool.onKeyboardShown(300); // as the KeyboardDetector reports it; the window is then laid out again
        // requestLayout followed by idle gives the panel the layout pass in which it becomes
        // visible.
        panel.requestLayout();
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(checked(panel, R.id.text_tool_keyboard));
        assertTrue(text.hasFocus());
        // This text is checked again after the editor is destroyed and reopened.
        text.setText("Dear Ann");

        panel.findViewById(R.id.text_tool_fonts).performClick();
        idle();
        // Lobster Two is the template's starting font, the same font the share metrics report.
        assertTrue(checked(panel, R.id.font_lobster_two));
        View serif = panel.findViewById(R.id.font_dejavu_serif);
        serif.performClick();
        // assertSame requires the message to use the very Typeface object the radio button shows,
        // not just an equal one.
        assertSame(((TextView) serif).getTypeface(), text.getTypeface());

        panel.findViewById(R.id.text_tool_font_settings).performClick();
        idle();
        // Three swatches in order, of which only the first (the template's colour) starts checked.
        int[] colours = {0xFFBF360C, 0xFF0D47A1, 0xFF6A1B9A};
        int[] options = {R.id.font_settings_text_color_option_0, R.id.font_settings_text_color_option_1,
                R.id.font_settings_text_color_option_2};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], ((CenterCheckRadioButton) panel.findViewById(options[i])).getColor());
            // Each swatch's background GradientDrawable is filled with the same colour the button
            // reports.
            assertEquals(colours[i], ((GradientDrawable) panel.findViewById(options[i]).getBackground()).getColor().getDefaultColor());
            assertEquals(i == 0, checked(panel, options[i]));
        }
        SeekBar seek = (SeekBar) panel.findViewById(R.id.font_settings_text_size_seek);
        int minFontSize = 5; // 5 dp at density 1; the template's MaxFontSize is 48
        // Seek progress counts up from the minimum size, so max = 48 − 5 = 43.
        assertEquals(48 - minFontSize, seek.getMax());
        panel.findViewById(options[1]).performClick();
        // The listener is called directly with fromUser true; progress 20 maps to a text size of
        // 20 + 5 = 25.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 20, true);
        assertEquals(colours[1], text.getCurrentTextColor());
        assertEquals(20 + minFontSize, text.getTextSize(), 0.01);

        // Destroying this editor and opening a new one shows that the choices are stored for the
        // card and not only held in views.
        controller.pause().stop().destroy();
        TextView again = (TextView) openEditor("birthday_1").get().findViewById(R.id.sentiment_edit_text);
        assertEquals("Dear Ann", again.getText().toString());
        // The same Typeface instance comes back, so typefaces are shared rather than loaded per
        // editor.
        assertSame(text.getTypeface(), again.getTypeface());
        assertEquals(colours[1], again.getCurrentTextColor());
        assertEquals(20 + minFontSize, again.getTextSize(), 0.01);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void zoomedMessageStaysAboveTheToolPageOnEveryTab() throws Exception {
        // Portrait at 360 × 640 dp xhdpi, with a 520 px keyboard.
        assertMessageStaysInViewOnEveryTab(openEditor("birthday_1").get(), 520);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeTheToolbarIsAColumnLeftOfTheCardAndTheMessageZoomsRightOfIt() throws Exception {
        // Landscape at 640 × 360 dp xhdpi; the keyboard used below is 300 px.
        CardEditActivity activity = openEditor("birthday_1").get();
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.edit_button_container);
        Rect column = shown(toolbar);
        // The card container must begin at or to the right of the toolbar column's right edge.
        assertTrue(column.right <= shown(activity.findViewById(R.id.template_container)).left);
        // The column reaches the bottom of the window.
        assertEquals(column.bottom, activity.getWindow().getDecorView().getHeight());
        // top follows the previous button's bottom, so buttons must stack downward without
        // overlap, each shown at its full height inside the column.
        for (int i = 0, top = column.top; i < toolbar.getChildCount(); i++) {
            Rect button = shown(toolbar.getChildAt(i));
            assertEquals("button " + i, toolbar.getChildAt(i).getHeight(), button.height());
            assertTrue("button " + i, column.contains(button) && button.top >= top);
            top = button.bottom;
        }
        toolbar.getChildAt(2).performClick(); // the filter menu opens beside the column, not over it
        idle();
        assertTrue(shown(activity.findViewById(R.id.activity_card_edit_effect_view)).left >= column.right);
        // A BACK down/up pair closes the filter menu before the text tool is opened.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertMessageStaysInViewOnEveryTab(activity, 300);
        // The zoomed message must also stay right of the toolbar column.
        assertTrue(shown(activity.findViewById(R.id.sentiment_edit_text)).left >= column.right);
    }

    /**
     * Opens the text tool with the soft keyboard emulated as adjustResize shows it; on each tab the
     * zoomed message shows whole above the tabs.
     */
    private static void assertMessageStaysInViewOnEveryTab(CardEditActivity activity, int keyboard) {
        ((ViewGroup) activity.findViewById(R.id.edit_button_container)).getChildAt(3).performClick();
        idle();
        TextEditFragment tool = (TextEditFragment) activity.getFragmentManager().findFragmentById(R.id.card_edit_tool_box);
        // The window is shrunk first, then the fragment is told the height, and a layout pass
        // follows.
        resizeForKeyboard(activity, keyboard);
        tool.onKeyboardShown(keyboard);
        tool.getView().requestLayout();
        idle();
        View text = activity.findViewById(R.id.sentiment_edit_text);
        View card = activity.findViewById(R.id.template_container);
        for (int tab : new int[] {R.id.text_tool_keyboard, R.id.text_tool_fonts, R.id.text_tool_font_settings}) {
            tool.getView().findViewById(tab).performClick();
            idle();
            // The padding is reapplied after every tab switch because it follows whether the input
            // method manager currently reports soft input visible.
            resizeForKeyboard(activity, keyboard);
            Rect message = shown(text);
            String on = activity.getResources().getResourceEntryName(tab);
            // The card must be zoomed (scale above 1). The message's visible rectangle must equal
            // its laid-out size times that scale within 2 px, so none of it is clipped.
            assertTrue(on, card.getScaleX() > 1);
            assertEquals(on, text.getWidth() * card.getScaleX(), message.width(), 2);
            assertEquals(on, text.getHeight() * card.getScaleY(), message.height(), 2);
            // The message's bottom edge must not pass below the top of the tab strip.
            assertTrue(on, message.bottom <= shown(tool.getView().findViewById(R.id.text_tools_tabs)).top);
        }
    }

    /** adjustResize as Android applies it: the content area gives up the keyboard's height while it shows. */
    private static void resizeForKeyboard(CardEditActivity activity, int keyboard) {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // While soft input is visible, bottom padding equal to the keyboard height shrinks the
        // area the content lays out in; when hidden, the padding is 0.
        activity.findViewById(android.R.id.content).setPadding(0, 0, 0, shadowOf(input).isSoftInputVisible() ? keyboard : 0);
        idle();
    }

    private static Rect shown(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen, so a hidden
        // view fails here.
        assertTrue(view.getGlobalVisibleRect(shown));
        return shown;
    }

    @Test
    public void sentimentEditTextDrawsTheTooLongBorderOnlyWhenTheTextDoesNotFit() {
        SentimentEditText text = new SentimentEditText(app());
        text.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        text.setText("Hi");
        int okCorner = cornerPixel(text);
        // Short text fits, so the flooding flag is off; its corner colour is kept for the final
        // comparison.
        assertFalse(text.isTextFlooding());

        // Ten lines do not fit in a 100 px tall field, so the border should appear.
        text.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        int tooLong = app().getResources().getColor(R.color.HPTextTooLongBorderColor);
        assertEquals(tooLong, cornerPixel(text));
        assertTrue(text.isTextFlooding());
        // The corner colour must really change, so the equality above can't pass merely because
        // the normal corner already had that colour.
        assertNotEquals(tooLong, okCorner);
    }

    /** Lays the view out at 300 x 100 and reads its bottom-right corner, where the "too long" label goes. */
    private static int cornerPixel(View view) {
        // The view has no window or parent, so it is measured and laid out by hand at exactly 300
        // × 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The pixel at 297, 97 is 3 px in from the bottom-right corner of the 300 × 100 bitmap.
        return bitmap.getPixel(297, 97);
    }

    private static boolean checked(View panel, int id) {
        return ((CompoundButton) panel.findViewById(id)).isChecked();
    }

    /** Runs the main looper, with the zoom animations played out. */
    private static void idle() {
        // idleFor moves the clock 500 ms and runs every task due in that time, so any shorter
        // animation has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
