/*
 * Tests the home category screen and the screens reached from it: the grid of category buttons,
 * their colours and sizing across screens and rotations, the tap that opens the card picker, Up
 * navigation, the navigation drawer and the promotion banner. Before each test, consent is
 * accepted and a CategoriesActivity is built and set up, giving every test a laid-out home screen.
 * The grid is a LinearLayout of row ViewGroups; button indexes into it by row and column and
 * rowSizes lists the number of buttons in each row. Items and buttons are clicked directly, and
 * started intents and toasts are read back from Robolectric's shadows.
 */
package com.hp.mss.droidcardsapp.activity;

import static com.hp.mss.droidcardsapp.TestSupport.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.TestSupport;
import com.hp.mss.droidcardsapp.model.ListItemWithIcon;
import com.hp.mss.droidcardsapp.model.Promotion;
import com.hp.mss.droidcardsapp.model.Promotion.PromotionInfo;
import com.hp.mss.droidcardsapp.userdatacollection.DataCollectionSettingsActivity;
import com.hp.mss.droidcardsapp.util.SquareView;
import com.hp.mss.hpprint.activity.PrintPluginManagerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CategoriesActivityTest {

    private ActivityController<CategoriesActivity> controller;
    private CategoriesActivity activity;

    @Before
    public void launch() {
        // Consent is stored before the activity is built, so every test starts from the same
        // accepted-consent state.
        TestSupport.acceptConsent();
        // setup drives the activity through creation to a resumed, visible state, so views have
        // real sizes when the tests read them.
        controller = Robolectric.buildActivity(CategoriesActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void gridShowsCategoriesAndTapOpensCardPicker() {
        LinearLayout grid = activity.findViewById(R.id.category_layout);
        // Five categories sit in portrait rows of two, two and one.
        assertEquals(Arrays.asList(2, 2, 1), rowSizes(grid));
        View birthday = button(grid, 0, 0);
        assertEquals("Birthday", ((TextView) birthday.findViewById(R.id.category_name)).getText().toString());
        // Colour reads the drawn background, and Color.parseColor yields an opaque int, so the
        // comparison holds only for a fully opaque fill.
        assertEquals(Color.parseColor("#EF6C00"), colour(birthday));
        assertEquals(Color.parseColor("#5E35B1"), colour(button(grid, 2, 0)));

        // The latest tracker and the promotion shown are captured before the tap so both can be
        // checked against what the tap changes.
        Tracker tracker = last(GoogleAnalytics.getInstance(activity).trackers);
        PromotionInfo promotion = Promotion.getCurrentPromotionInfo(activity);
        birthday.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Birthday", next.getStringExtra("category"));
        // The last hit the tracker holds must be the one the tap sent, with category, action and
        // label.
        Map<String, String> hit = last(tracker.hits);
        assertEquals(Arrays.asList("Category", "Select", "Birthday"),
                Arrays.asList(hit.get("category"), hit.get("action"), hit.get("label")));
        // A tap on a category must move the stored promotion on to a different one.
        assertNotEquals(promotion, Promotion.getCurrentPromotionInfo(activity));
    }

    @Test
    public void buttonsAreWholeEqualSquaresOnSmallAndTallScreensInBothOrientations() {
        // The activity from the setup method is torn down, as this test builds its own for each
        // screen configuration.
        controller.pause().stop().destroy();
        // A small mdpi phone and a tall xxhdpi phone, both first in portrait.
        for (String screen : new String[] {"w320dp-h470dp-port-mdpi", "w411dp-h891dp-port-xxhdpi"}) {
            RuntimeEnvironment.setQualifiers(screen);
            ActivityController<CategoriesActivity> home = Robolectric.buildActivity(CategoriesActivity.class).setup();
            assertWholeEqualSquares(home.get(), Arrays.asList(2, 2, 1));
            // "+land" adds landscape to the current qualifiers; configurationChange then applies
            // it to the running activity and the idle lets the new layout run, after which the
            // rows are three and two.
            RuntimeEnvironment.setQualifiers("+land");
            home.configurationChange();
            shadowOf(Looper.getMainLooper()).idle();
            assertWholeEqualSquares(home.get(), Arrays.asList(3, 2));
            home.pause().stop().destroy();
        }
        // Offered at most 90 px for three columns, a button is a 30 px square.
        SquareView button = (SquareView) LayoutInflater.from(TestSupport.app()).inflate(R.layout.category_button, null);
        button.setAmountColumnsToFitInParent(3);
        // A height spec of 0 is UNSPECIFIED mode with size 0, so only the width constrains the
        // result.
        button.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.AT_MOST), 0);
        assertEquals("30 x 30", button.getMeasuredWidth() + " x " + button.getMeasuredHeight());
    }

    @Test
    public void upReturnsToTheScreenEachWasOpenedFrom() throws Exception {
        // Android's navigateUpTo does the rest: the picker is singleTop, so it keeps its category.
        assertUpGoesTo(SelectCardActivity.class, CategoriesActivity.class);
        assertUpGoesTo(AboutAppActivity.class, CategoriesActivity.class);
        // The editor's parent is the card picker, and Up on the editor must report the item as
        // handled.
        CardEditActivity editor = TestSupport.openEditor("birthday_1").get();
        assertEquals(SelectCardActivity.class.getName(), editor.getParentActivityIntent().getComponent().getClassName());
        assertTrue(up(editor));
        PackageManager packages = activity.getPackageManager();
        // Launch modes are read from the package manager's activity info, i.e. as the manifest
        // declares them.
        for (Class<?> parent : Arrays.asList(CategoriesActivity.class, SelectCardActivity.class)) {
            ActivityInfo info = packages.getActivityInfo(new ComponentName(activity, parent), 0);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        }
        // Settings opens from home and from the consent screen: Up closes it, back to either.
        Activity settings = Robolectric.buildActivity(DataCollectionSettingsActivity.class).setup().get();
        assertTrue(up(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirPagesAndBackClosesDrawerFirst() {
        ListView list = activity.findViewById(R.id.list_slider_menu);
        String[] labels = activity.getResources().getStringArray(R.array.img_grid_nav_drawer_items);
        // Six drawer entries, whose titles must match the string array item by item.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((ListItemWithIcon) list.getAdapter().getItem(i)).getTitle());
        }

        // The first item opens a web page with ACTION_VIEW; the fifth also does, but with a
        // different URI.
        assertEquals(Intent.ACTION_VIEW, click(list, 0).getAction());
        assertEquals(AboutAppActivity.class.getName(), click(list, 1).getComponent().getClassName());
        Intent settings = click(list, 2);
        assertEquals(DataCollectionSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("CalledFromAppSettings", false));
        // The email item starts a wrapper intent whose EXTRA_INTENT holds the actual SENDTO intent
        // with a mailto URI.
        Intent email = click(list, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        Intent privacy = click(list, 4);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertNotEquals(click(list, 0).getData(), privacy.getData());
        Intent plugins = click(list, 5);
        assertEquals(PrintPluginManagerActivity.class.getName(), plugins.getComponent().getClassName());
        // The plugin manager is set up from the started intent to show that this intent is enough
        // to open it.
        Robolectric.buildActivity(PrintPluginManagerActivity.class, plugins).setup();
        float density = activity.getResources().getDisplayMetrics().density;
        // Rows are 48 dp tall, converted to pixels with the screen density and rounded.
        assertEquals(Math.round(48 * density), list.getChildAt(0).getHeight());

        // With activity checking on, a started intent that no activity resolves throws, so the
        // app's fallback toasts for a missing browser or email client can be checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 3, 3);
        assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation so back is pressed while it is fully open.
        drawer.openDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        // Twenty 16 ms frames, each followed by computeScroll, step the drawer's closing animation
        // to its end.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(activity.isFinishing());
        // With the drawer closed, a second back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsPromotionOpensStoreAndCloses() {
        PromotionInfo shown = Promotion.getCurrentPromotionInfo(activity);
        TextView name = activity.findViewById(R.id.select_photo_banner_app_name);
        // Banner name and icon must be those of the promotion the app reports as current.
        assertEquals(activity.getString(shown.appNameId), name.getText().toString());
        ImageView icon = activity.findViewById(R.id.select_photo_banner_app_image);
        assertEquals(shown.appImageId, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.select_photo_get_app_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(shown.storeUri, store.getDataString());
        // With activity checking on, no store app resolves the same click, and a toast naming the
        // promoted app is shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.select_photo_get_app_button).performClick();
        assertEquals(activity.getString(R.string.play_store_required_format, name.getText()),
                ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.close_banner).performClick();
        // Closing the banner must leave its area not visible.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.bannerAreaCard).getVisibility());
        activity.finish();
        controller.pause().stop().destroy();
        // After the old screen is finished and destroyed, a new home screen must show a different
        // promotion in the banner.
        CategoriesActivity again = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        TextView nextName = again.findViewById(R.id.select_photo_banner_app_name);
        assertNotEquals(name.getText().toString(), nextName.getText().toString());
    }

    /** Each button a square of one size, wholly shown with its icon and label, in rows of the given sizes. */
    private static void assertWholeEqualSquares(CategoriesActivity home, List<Integer> rows) {
        LinearLayout grid = home.findViewById(R.id.category_layout);
        assertEquals(rows, rowSizes(grid));
        // The first button's width sets the side every button must match in both width and height.
        int side = button(grid, 0, 0).getWidth();
        for (int row = 0; row < rows.size(); row++) {
            for (int column = 0; column < rows.get(row); column++) {
                View button = button(grid, row, column);
                // Each failure message names the screen width in dp and the button's row and
                // column.
                String at = home.getResources().getConfiguration().screenWidthDp + "dp wide, button " + row + "," + column;
                assertEquals(at, side, button.getWidth());
                assertEquals(at, side, button.getHeight());
                TextView name = button.findViewById(R.id.category_name);
                for (View part : new View[] {button, button.findViewById(R.id.category_image), name}) {
                    Rect shown = new Rect();
                    // A visible rect equal in size to the view proves the button, its icon and its
                    // label are shown whole and not clipped.
                    assertTrue(at, part.getGlobalVisibleRect(shown));
                    assertEquals(at, part.getWidth() + "x" + part.getHeight(), shown.width() + "x" + shown.height());
                }
                // The label must fit on one line within its own width.
                assertTrue(at, name.getLayout().getLineWidth(0) <= name.getWidth() && name.getLineCount() == 1);
            }
        }
    }

    private static boolean up(Activity screen) {
        // Delivers the Home/Up item through the options panel as the action bar would; the result
        // is whether the activity handled it.
        return screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
    }

    private static void assertUpGoesTo(Class<? extends Activity> screen, Class<?> parent) {
        // The category extra is supplied because the card picker expects one.
        Intent intent = new Intent(TestSupport.app(), screen).putExtra("category", "Birthday");
        Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
        // Parent is the one the activity reports through getParentActivityIntent.
        assertEquals(parent.getName(), shown.getParentActivityIntent().getComponent().getClassName());
        assertTrue(up(shown));
    }

    private Intent click(ListView list, int position) {
        // The position also serves as the row id, and the null view is enough for the list's click
        // listener; the intent returned is null if the click started nothing.
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View button(LinearLayout grid, int row, int column) {
        return ((ViewGroup) grid.getChildAt(row)).getChildAt(column);
    }

    /** The colour the button shows: a pixel of its background, drawn as the screen draws it. */
    private static int colour(View button) {
        View background = button.findViewById(R.id.category_button);
        // Drawing the background view samples the colour as the screen would show it, here two
        // pixels below the top edge at the horizontal centre.
        assertTrue(background.getBackground() instanceof GradientDrawable);
        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, 2);
    }

    /**
     * Returns one count per row, e.g. [2, 2, 1] for the portrait grid.
     */
    private static List<Integer> rowSizes(LinearLayout grid) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            sizes.add(((ViewGroup) grid.getChildAt(i)).getChildCount());
        }
        return sizes;
    }
}
