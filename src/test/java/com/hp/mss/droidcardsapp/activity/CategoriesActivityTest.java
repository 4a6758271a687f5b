package com.hp.mss.droidcardsapp.activity;

import static com.hp.mss.droidcardsapp.TestSupport.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CategoriesActivityTest {

    private ActivityController<CategoriesActivity> controller;
    private CategoriesActivity activity;

    @Before
    public void launch() {
        TestSupport.acceptConsent();
        controller = Robolectric.buildActivity(CategoriesActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void gridFollowsOrientationAndTapOpensCardPicker() {
        LinearLayout grid = activity.findViewById(R.id.category_layout);
        assertEquals(Arrays.asList(2, 2, 1), rowSizes(grid));
        View birthday = button(grid, 0, 0);
        assertEquals("Birthday", ((TextView) birthday.findViewById(R.id.category_name)).getText().toString());
        assertEquals(Color.parseColor("#EF6C00"), colour(birthday));
        assertEquals(Color.parseColor("#5E35B1"), colour(button(grid, 2, 0)));

        Tracker tracker = last(GoogleAnalytics.getInstance(activity).trackers);
        PromotionInfo promotion = Promotion.getCurrentPromotionInfo(activity);
        birthday.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Birthday", next.getStringExtra("category"));
        Map<String, String> hit = last(tracker.hits);
        assertEquals(Arrays.asList("Category", "Select", "Birthday"),
                Arrays.asList(hit.get("category"), hit.get("action"), hit.get("label")));
        assertNotEquals(promotion, Promotion.getCurrentPromotionInfo(activity));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(Arrays.asList(3, 2), rowSizes((LinearLayout) activity.findViewById(R.id.category_layout)));
    }

    @Test
    public void drawerItemsOpenTheirPagesAndBackClosesDrawerFirst() {
        ListView list = activity.findViewById(R.id.list_slider_menu);
        String[] labels = activity.getResources().getStringArray(R.array.img_grid_nav_drawer_items);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((ListItemWithIcon) list.getAdapter().getItem(i)).getTitle());
        }

        assertEquals(Intent.ACTION_VIEW, click(list, 0).getAction());
        assertEquals(AboutAppActivity.class.getName(), click(list, 1).getComponent().getClassName());
        Intent settings = click(list, 2);
        assertEquals(DataCollectionSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("CalledFromAppSettings", false));
        Intent email = click(list, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        Intent privacy = click(list, 4);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertNotEquals(click(list, 0).getData(), privacy.getData());
        Intent plugins = click(list, 5);
        assertEquals(PrintPluginManagerActivity.class.getName(), plugins.getComponent().getClassName());
        Robolectric.buildActivity(PrintPluginManagerActivity.class, plugins).setup();

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 3, 3);
        assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsPromotionOpensStoreAndCloses() {
        PromotionInfo shown = Promotion.getCurrentPromotionInfo(activity);
        TextView name = activity.findViewById(R.id.select_photo_banner_app_name);
        assertEquals(activity.getString(shown.appNameId), name.getText().toString());
        ImageView icon = activity.findViewById(R.id.select_photo_banner_app_image);
        assertEquals(shown.appImageId, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.select_photo_get_app_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(shown.storeUri, store.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.select_photo_get_app_button).performClick();
        assertEquals(activity.getString(R.string.play_store_required_format, name.getText()),
                ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.close_banner).performClick();
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.bannerAreaCard).getVisibility());
        activity.finish();
        controller.pause().stop().destroy();
        CategoriesActivity again = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        TextView nextName = again.findViewById(R.id.select_photo_banner_app_name);
        assertNotEquals(name.getText().toString(), nextName.getText().toString());
    }

    private Intent click(ListView list, int position) {
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View button(LinearLayout grid, int row, int column) {
        return ((ViewGroup) grid.getChildAt(row)).getChildAt(column);
    }

    /** The colour the button shows: a pixel of its background, drawn as the screen draws it. */
    private static int colour(View button) {
        View background = button.findViewById(R.id.category_button);
        assertTrue(background.getBackground() instanceof GradientDrawable);
        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, 2);
    }

    private static List<Integer> rowSizes(LinearLayout grid) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            sizes.add(((ViewGroup) grid.getChildAt(i)).getChildCount());
        }
        return sizes;
    }
}
