/*
 * Checks that FontSelectorController makes the font layout's two RadioGroup columns act as one
 * single-choice group. The test inflates the layout and checks ids both through the controller and
 * by clicking buttons in each column. It expects only the chosen button to be checked across both
 * columns, with -1 meaning nothing is checked. It then binds a TextConfiguration model and
 * verifies that binding or unbinding updates the check without writing back into the model.
 */
package com.hp.mss.droidcardsapp.fragment.controller;

import static com.hp.mss.droidcardsapp.TestSupport.app;
import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.fragment.TextEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FontSelectorControllerTest {

    @Test
    public void twoColumnsActAsOneChoice() {
        View root = LayoutInflater.from(app()).inflate(R.layout.view_text_edit_select_font_tool, null);
        RadioGroup first = (RadioGroup) root.findViewById(R.id.select_font_column_0);
        RadioGroup second = (RadioGroup) root.findViewById(R.id.select_font_column_1);
        FontSelectorController controller = new FontSelectorController(root);

        controller.check(R.id.font_dejavu_sans_mono);
        // The button lives in the second column; the first reports -1, RadioGroup's value for
        // nothing checked.
        assertChecked(first, -1, second, R.id.font_dejavu_sans_mono);

        // A click in one column must clear the other column's check.
        root.findViewById(R.id.font_dejavu_serif).performClick();
        assertChecked(first, R.id.font_dejavu_serif, second, -1);

        root.findViewById(R.id.font_dejavu_sans_light).performClick();
        assertChecked(first, -1, second, R.id.font_dejavu_sans_light);

        controller.check(R.id.font_lobster_two);
        assertChecked(first, R.id.font_lobster_two, second, -1);

        // check(-1) clears both columns at once.
        controller.check(-1);
        assertChecked(first, -1, second, -1);

        // A new model, or none, replaces the check without passing the cleared one to the model.
        TextEditFragment.TextConfiguration model = new TextEditFragment.TextConfiguration();
        model.setTypeface(((TextView) root.findViewById(R.id.font_dejavu_serif)).getTypeface(), "serif");
        controller.setModel(model);
        // Setting the same model twice must leave the same single check.
        controller.setModel(model);
        assertChecked(first, R.id.font_dejavu_serif, second, -1);
        controller.setModel(null);
        assertChecked(first, -1, second, -1);
        // The model still holds its typeface name after setModel(null) cleared the buttons.
        assertEquals("serif", model.getTypefaceName());
    }

    private static void assertChecked(RadioGroup first, int firstId, RadioGroup second, int secondId) {
        assertEquals(firstId, first.getCheckedRadioButtonId());
        assertEquals(secondId, second.getCheckedRadioButtonId());
    }
}
