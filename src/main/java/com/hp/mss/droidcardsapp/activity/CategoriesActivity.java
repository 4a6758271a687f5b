/*
 * Home screen that shows the card categories as a grid of square, colored buttons, with a
 * navigation drawer and a closable app-promotion banner. onCreate builds the drawer, loads
 * categories from JSONParser, wires the banner, builds the grid and then decides whether the
 * banner shows; the grid is rebuilt on configuration changes and refitted whenever its parent
 * changes size. categoryIterator is shared by addRow and addButton, so buttons are handed out in
 * list order across rows. promotionWasDisplayed survives recreation through the saved state, so a
 * banner that was filled once is hidden after the activity is recreated, and the Promotion
 * rotation moves on when the banner is closed, a category is tapped while it shows, or the
 * activity finishes with it visible.
 */
package com.hp.mss.droidcardsapp.activity;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.adapter.CustomListAdapter;
import com.hp.mss.droidcardsapp.model.Category;
import com.hp.mss.droidcardsapp.model.ListItemWithIcon;
import com.hp.mss.droidcardsapp.model.Promotion;
import com.hp.mss.droidcardsapp.userdatacollection.DataCollectionSettingsActivity;
import com.hp.mss.droidcardsapp.util.JSONParser;
import com.hp.mss.droidcardsapp.util.SquareView;
import com.hp.mss.hpprint.activity.PrintPluginManagerActivity;
import com.hp.mss.hpprint.util.PrintUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class CategoriesActivity extends BaseActivity {

    private static final String HP_ANDROID_MOBILE_SITE = "https://www.company.example/us/en/ads/mobility/overview.html?jumpid=va_r11400_eprint";
    private static final String HP_PRIVACY_STATEMENT = "https://www.company.example/us/en/privacy/privacy.html";
    private static final String PROMOTION_WAS_DISPLAYED_INSTANCE_KEY = "PromotionWasDisplayed";
    /**
     * Column counts per orientation; createCategoryGrid picks one into columns.
     */
    static int portraitColumns = 2;
    static int landscapeColumns = 3;
    LinearLayout categoryGrid;
    /**
     * Cursor over categories shared by addRow and addButton; createCategoryGrid resets it on each
     * rebuild.
     */
    Iterator<Category> categoryIterator;
    /**
     * Read by fitGridToArea, addRow and styleRow, so it must be set before any of them runs.
     */
    int columns;
    private CharSequence drawerTitle;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ImageView closeBannerButton;
    private AppCompatImageView promotedAppIcon;
    private Button promotedAppGetButton;
    private TextView promotedAppName;
    /**
     * Set once displayPromotion fills the banner; saved and restored so recreation hides the
     * banner instead of showing it again.
     */
    private boolean promotionWasDisplayed;
    private CardView bannerAreaCard;
    private ArrayList<Category> categories = new ArrayList<>();

    @Override
    protected void customizeTitleBar() {
        super.customizeTitleBar();
        // Kept so the drawer-closed callback can restore it.
        actionBarTitle = getResources().getString(R.string.title_activity_categories);
        drawerTitle = getResources().getString(R.string.drawer_title);
        actionBarTitleView.setText(getResources().getString(R.string.title_activity_categories));
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
    }

    private void initializeNavDrawer()
    {
        Resources resources = getResources();
        String[] drawerListItems = resources.getStringArray(R.array.img_grid_nav_drawer_items);
        TypedArray typedArrayIcons = resources.obtainTypedArray(R.array.img_grid_nav_drawer_icons);
        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerItemList = findViewById(R.id.list_slider_menu);

        ArrayList<ListItemWithIcon> listItems = new ArrayList<>();

        // Strings and icons are paired by index, and this order fixes the positions
        // DrawerItemClickListener switches on.
        for (int i = 0; i < drawerListItems.length; i++) {
            listItems.add(new ListItemWithIcon(
                    drawerListItems[i],
                    typedArrayIcons.getResourceId(i, -1)));
        }
        // Released once all IDs are read; the array must not be used after this.
        typedArrayIcons.recycle();
        //Assign array items to drawer and set its click variable.
        CustomListAdapter adapter = new CustomListAdapter(getApplicationContext(), listItems);
        drawerItemList.setAdapter(adapter);
        drawerItemList.setOnItemClickListener(new DrawerItemClickListener());

        // Set the navigation drawer open action bar toggle and shadow.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_hamburger,
                 R.string.drawer_open, R.string.drawer_close) {

            // Invoked when a drawer is closed.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Goes to BaseActivity's setTitle, which writes the custom title view.
                setTitle(actionBarTitle);
                invalidateOptionsMenu();
            }

            // Invoked when a drawer is opened.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setTitle(drawerTitle);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer is closed first; only a press with the drawer closed leaves the activity.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        initializeNavDrawer();
        initializeCategories();

        // Initialize promotion area
        bannerAreaCard = findViewById(R.id.bannerAreaCard);
        // Setting a listener makes the card clickable, so taps on its empty parts are consumed by
        // it rather than reaching views beneath.
        bannerAreaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally do nothing
            }
        });
        promotedAppName = findViewById(R.id.select_photo_banner_app_name);
        promotedAppIcon = findViewById(R.id.select_photo_banner_app_image);
        promotedAppGetButton = findViewById(R.id.select_photo_get_app_button);
        closeBannerButton = findViewById(R.id.close_banner);

        View.OnClickListener bannerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCurrentPromotion();
            }
        };

        promotedAppGetButton.setOnClickListener(bannerClickListener);
        findViewById(R.id.app_banner_layout).setOnClickListener(bannerClickListener);
        closeBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the Promotion rotation on before hiding, so the closed promotion is not
                // the current one any more.
                Promotion.selectNextPromotionInfo(CategoriesActivity.this);
                hideBannerArea();
            }
        });

        createCategoryGrid();
        // The grid is fitted again whenever its area changes size, e.g. after a rotation.
        ((View) categoryGrid.getParent()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Refits only when width or height changed, skipping layout passes where the area
                // kept its size, such as the one after the grid gets new layout params.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    fitGridToArea();
                }
            }
        });

        // Saved state exists only when the activity is recreated; a fresh start keeps the field
        // false and shows the banner.
        if (savedInstanceState != null) {
            promotionWasDisplayed = savedInstanceState.getBoolean(PROMOTION_WAS_DISPLAYED_INSTANCE_KEY, false);
        }

        if (promotionWasDisplayed)
            hideBannerArea();
         else {
            displayPromotion(Promotion.getCurrentPromotionInfo(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the banner content on each resume while it is showing; a hidden banner stays
        // hidden.
        if (isBannerAreaVisible())
            displayPromotion(Promotion.getCurrentPromotionInfo(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PROMOTION_WAS_DISPLAYED_INSTANCE_KEY, promotionWasDisplayed);
    }

    private void displayPromotion(Promotion.PromotionInfo promotionInfo) {
        // A null PromotionInfo means there is nothing to promote, so the banner is hidden instead.
        if (promotionInfo == null) {
            hideBannerArea();
        } else {
            promotionWasDisplayed = true;
            promotedAppName.setText(promotionInfo.appNameId);
            promotedAppIcon.setImageResource(promotionInfo.appImageId);
        }
    }

    private void openCurrentPromotion() {
        Promotion.showInMarket(CategoriesActivity.this, Promotion.getCurrentPromotionInfo(this));
    }

    private void hideBannerArea() {
        // INVISIBLE keeps the card's layout space, unlike GONE.
        bannerAreaCard.setVisibility(View.INVISIBLE);
    }

    private boolean isBannerAreaVisible() { return bannerAreaCard.getVisibility() == View.VISIBLE; }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, not only when the activity is finishing.
        CardEditActivity.clearPreferences(getApplicationContext());
        // isFinishing tells a real exit apart from other destroys; only then, and only with the
        // banner showing, does the rotation advance.
        if (isFinishing() && isBannerAreaVisible()) {
            Promotion.selectNextPromotionInfo(CategoriesActivity.this);
        }
        super.onDestroy();
    }

    private void initializeCategories() {
        categories = JSONParser.getCategories(this);
    }

    private void createCategoryGrid() {
        categoryGrid = findViewById(R.id.category_layout);
        categoryGrid.removeAllViews();
        categoryIterator = categories.iterator();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        columns = isPortrait ? portraitColumns : landscapeColumns;
        // Ceiling division: 5 categories in 2 columns gives (5 + 1) / 2 = 3 rows; no categories
        // gives 0 rows.
        int rows = (categories.size() + columns -1) / columns;

        for(int row = 0; row < rows; row++) {
            addRow();
        }
        // On the first build the area is not laid out yet, so this does nothing and the layout
        // listener fits the grid later.
        fitGridToArea();
    }

    /**
     * Square buttons fill their cells only where rows are as tall as columns are wide, so the grid
     * takes the largest such size that its area holds, centred in it. Before the area is laid out
     * its size is not known; the layout listener fits the grid then.
     */
    private void fitGridToArea() {
        View area = (View) categoryGrid.getParent();
        // Each child of the grid is one row added by addRow.
        int rows = categoryGrid.getChildCount();
        int padding = categoryGrid.getPaddingLeft() + categoryGrid.getPaddingRight();
        // Skips fitting with no rows, which also avoids dividing by zero, or while the area is
        // still unmeasured.
        if (rows > 0 && area.getWidth() > 0) {
            // Example: area 1000 by 900, padding 20, 3 columns, 2 rows: min(980 / 3 = 326, 880 / 2
            // = 440) = 326, so the grid becomes 998 by 672 and is centred.
            int side = Math.min((area.getWidth() - padding) / columns, (area.getHeight() - padding) / rows);
            categoryGrid.setLayoutParams(new FrameLayout.LayoutParams(
                    side * columns + padding, side * rows + padding, Gravity.CENTER));
        }
    }

    private void addRow() {
        LinearLayout row = new LinearLayout(this);
        styleRow(row);
        // Always asks for columns buttons; once the iterator is empty addButton adds nothing, so
        // the last row can be short.
        for(int column = 0; column < columns; column++) {
            addButton(row);
        }
        categoryGrid.addView(row);
    }

    private void addButton(LinearLayout row) {
        // An exhausted iterator leaves this cell empty.
        if(categoryIterator.hasNext()) {
            final Category category = categoryIterator.next();

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View button = inflater.inflate(R.layout.category_button, row, false);
            // Tells a SquareView how many columns share its parent's width.
            if (button instanceof SquareView) {
                ((SquareView) button).setAmountColumnsToFitInParent(columns);
            }
            // Width 0 with weight 1 gives each button an equal share of the row's weightSum.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            final View categoryButton = button.findViewById(R.id.category_button);
            final TextView nameview = button.findViewById(R.id.category_name);
            final ImageView imageview= button.findViewById(R.id.category_image);
            final String buttonText = category.categoryText;
            nameview.setText( buttonText );
            imageview.setImageResource(category.drawableId);
            // The cast requires the button background to be a GradientDrawable, mutated so each
            // button keeps its own color. parseColor throws IllegalArgumentException on a color
            // string it cannot parse.
            final GradientDrawable background = (GradientDrawable) categoryButton.getBackground().mutate();
            background.setColor(Color.parseColor(category.color));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, SelectCardActivity.class);
                    // The category text is both the extra the next screen reads and the analytics
                    // label.
                    intent.putExtra("category", buttonText);
                    DroidCardApp.sendEvent(DroidCardApp.EVENT_CATEGORY_CATEGORY, DroidCardApp.EVENT_ACTION_SELECT, buttonText);
                    if (isBannerAreaVisible()) {
                        Promotion.selectNextPromotionInfo(CategoriesActivity.this);
                    }
                    startActivity(intent);
                }
            });
            row.addView(button);
        }
    }

    private void styleRow(LinearLayout row) {
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // Rows share the grid's height by weight, each with weight 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0 );
        params.weight = 1;
        // weightSum equals columns, so each button in a short last row still takes 1/columns of
        // the width instead of stretching, and Gravity.CENTER centres the group.
        row.setWeightSum(columns);
        row.setLayoutParams(params);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback runs the activity is not recreated, so the grid is rebuilt here with
        // the new orientation's column count.
        createCategoryGrid();
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions follow the order of the drawer string array built in initializeNavDrawer.
            switch (position) {
                case 0:
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                    websiteIntent.setData(Uri.parse(HP_ANDROID_MOBILE_SITE));
                    try {
                        startActivity(websiteIntent);
                    } catch (ActivityNotFoundException e) {
                        showMessage(R.string.no_browser);
                    }
                    break;

                case 1:
                    Intent aboutAppIntent = new Intent(getBaseContext(), AboutAppActivity.class);
                    startActivity(aboutAppIntent);
                    break;

                case 2:
                    // App Settings
                    Intent dataCollectionSettingsIntent = new Intent(getBaseContext(), DataCollectionSettingsActivity.class);
                    dataCollectionSettingsIntent.putExtra(DataCollectionSettingsActivity.CALLED_FROM_SETTINGS_EXTRA_KEY, true);
                    startActivity(dataCollectionSettingsIntent);
                    break;

                case 3:
                    //Create the intent to start email application.
                    String feedbackEmail = "photoapps@company.example";
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String []{feedbackEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Email via..."));
                    } catch (Throwable e) {
                        showMessage(R.string.no_email_client);
                    }
                    break;

                case 4:
                    Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
                    privacyIntent.setData(Uri.parse(HP_PRIVACY_STATEMENT));
                    try {
                        startActivity(privacyIntent);
                    } catch (ActivityNotFoundException e) {
                        showMessage(R.string.no_browser);
                    }
                    break;

                case 5:
                    PrintUtil.doNotEncryptDeviceId = true;
                    Intent printPluginManagerIntent = new Intent(CategoriesActivity.this, PrintPluginManagerActivity.class);
                    startActivity(printPluginManagerIntent);
                    break;

                default:
                    break;

            }

            // The drawer is closed after every tap, including positions the switch ignores.
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }

        private void showMessage(@StringRes int messageId) {
            Context context = getApplicationContext();
            if (context != null) {
                Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
