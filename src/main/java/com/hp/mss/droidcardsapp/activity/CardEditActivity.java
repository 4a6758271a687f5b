/*
 * Runs the card editor screen. It loads an SVG card template off the main thread, renders it to a
 * bitmap overlay, and places a movable photo (PhotoSortrView), a camera icon and an editable
 * sentiment text box under and on it, at positions scaled from the template metadata. The four
 * toolbar buttons open the colour, photo, filter and text tools, and each one locks the tools
 * first. Each tool's exit path unlocks them again: an action-mode cleanup runnable, the photo
 * picker result, or the text fragment's delegate. Work that needs the laid-out template, such as a
 * photo returned from the picker, is queued through whenTemplateIsReady and runs once the overlay
 * has been measured and drawn. The user's choices are kept in two SharedPreferences files and
 * restored in onCreate, and print and share both draw the whole template container into one bitmap
 * at the view DPI.
 */
package com.hp.mss.droidcardsapp.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.print.PrintAttributes;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SimpleAssetResolver;
import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.clicklistener.SingleClickListener;
import com.hp.mss.droidcardsapp.fragment.TextEditFragment;
import com.hp.mss.droidcardsapp.model.TemplateMetadata;
import com.hp.mss.droidcardsapp.model.ToolBarButtonInfo;
import com.hp.mss.droidcardsapp.multitouch.PhotoSortrView;
import com.hp.mss.droidcardsapp.util.CardColorFilter;
import com.hp.mss.droidcardsapp.util.CustomFont;
import com.hp.mss.droidcardsapp.util.FontManager;
import com.hp.mss.droidcardsapp.util.ImageFileUtil;
import com.hp.mss.droidcardsapp.util.PrintMetricsUtil;
import com.hp.mss.droidcardsapp.util.TemplateUtil;
import com.hp.mss.droidcardsapp.view.ColorFilterPagerView;
import com.hp.mss.droidcardsapp.view.ImageFilterChangeListener;
import com.hp.mss.droidcardsapp.view.LockedScrollView;
import com.hp.mss.droidcardsapp.view.SentimentEditText;
import com.hp.mss.droidcardsapp.view.TemplateColorView;
import com.hp.mss.hpprint.model.ImagePrintItem;
import com.hp.mss.hpprint.model.PrintItem;
import com.hp.mss.hpprint.model.PrintJobData;
import com.hp.mss.hpprint.model.asset.ImageAsset;
import com.hp.mss.hpprint.util.Log;
import com.hp.mss.hpprint.util.PrintUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The filter pager reaches this activity through onFilterChanged, via the
 * imageFilterChangeListener field, and the colour view's selection arrives in onColorSelected.
 */
public class CardEditActivity extends BaseActivity implements ImageFilterChangeListener, TemplateColorView.OnColorSelectedListener {

    public static final String TAG = "CardEditActivity";
    /**
     * Stored per card through getCardSpecificKey, so each template keeps its own colour.
     */
    public static final String KEY_CARD_COLOR = "cardColor";
    public static final String SVG_ASSETS_SUBFOLDER = "svg";
    private static final String TEXT_EDIT_FRAGMENT = "TEXT_EDIT_FRAGMENT";

    /**
     * The photo position and scale live in their own preferences file, so applyImageSelection can
     * clear them for a new photo without touching the other settings.
     */
    private static final String TAG_TRANSFORMATION = TAG + "_Transformation";
    private static final String PHOTO_SOURCE_PREFS_KEY = "photo_source";
    private static final String USER_ID_PREFS_KEY = "user_id";
    public static final String USER_NAME_PREFS_KEY = "user_name";
    private static final String SELECTED_IMAGE_URL_PREFS_KEY = "image_url";

    /**
     * Unlike the colour and font keys, the text content is stored under one key shared by every
     * card.
     */
    private static final String KEY_TEXT_BOX_CONTENT = "textBoxContent";
    private ArrayList<ToolBarButtonInfo> toolBarButtonInfos = new ArrayList<ToolBarButtonInfo>();

    /**
     * The filter index is also stored under a single key shared by all cards.
     */
    private static final String KEY_FILTER_INDEX = "filterIndex";
    private static final String KEY_SCALED_W = "keyScaledW";
    private static final String KEY_SCALED_H = "keyScaledH";
    private static final String KEY_TEXT_TYPEFACE = "textTypeface";
    private static final String KEY_TEXT_COLOR = "textColor";
    private static final String KEY_TEXT_SIZE = "textSize";

    /**
     * KEY_SELECTED_IMAGE holds the URI of the cached photo copy written by saveImageToCache, and
     * onCreate reads it first. The two keys that follow are used only for the instance-state
     * bundle.
     */
    private static final String KEY_SELECTED_IMAGE = "selectedImage";
    private static final String KEY_SELECTED_IMAGE_URI = "selectedImageUri";
    private static final String KEY_SELECTED_IMAGE_EXTRAS = "selectedImageExtras";
    private Bundle selectedImageExtras;
    private Uri selectedImageUri = null;

    /**
     * Indexes both CardColorFilter.ARRAY and NAMES_ARRAY. onCreate resets a saved value to 0 when
     * it is out of range.
     */
    private int selectedFilterIndex = 0;

    /**
     * Pixel size of the photo hole after scaling to the overlay. It is 0 until
     * incorporatePicBoxToOverlay has run, and setImageFromUri needs it to size the decoded photo.
     */
    private int scaledPhotoWidth;

    ImageFilterChangeListener imageFilterChangeListener = this;

    PhotoSortrView photoHole;

    /**
     * Stays null until the user edits the text or saved text is loaded; while null, the template's
     * own sentiment text is shown.
     */
    private String textBoxContents = null;

    /**
     * Overlay pixels per template unit, set when the pic box is placed. saveCardIntoSharedPref
     * divides the text size by it to report the size in template units.
     */
    private float templateScale;
    static boolean photoPickMenuOpened;
    /**
     * The rendered template bitmap. The overlay's touch listener also reads its alpha values, so
     * it must always match the bitmap the overlay shows.
     */
    private Bitmap templateCache;
    private TemplateMetadata templateMetadata;

    static final int PICK_PHOTO_REQUEST = 1;

    private int scaledPhotoHeight;
    private String svgName;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sharedPreferencesTransformation;

    RelativeLayout templateContainer;
    private Menu cardEditMenu;
    PrintMetricsUtil printMetricsUtil;

    private boolean printPluginInstallationInitiated = false;
    private boolean printPluginEnableInitiated = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private boolean toolsLocked;

    /**
     * Shared with TextEditFragment through the delegate. Its changed flags decide which text
     * settings onStop writes back.
     */
    private TextEditFragment.TextConfiguration textConfiguration;
    /**
     * Factor applied to the downscale coefficient after each OutOfMemoryError while shrinking a
     * large photo.
     */
    private static final double SCALE_REDUCE_STEP = 0.85;
    /**
     * Largest width or height, in pixels, kept for a decoded photo; larger bitmaps are scaled down
     * in scaledPhotoDrawable.
     */
    private static final int MAX_BITMAP_SIZE = 2048;
    /**
     * Cleanup for whichever tool is open (filter menu, colour view or text fragment).
     * actionModeDestroyRunnable runs it when the edit action mode ends.
     */
    private Runnable onActionModeExit;
    private ActionMode textEditActionMode;
    private ActionMode textSelectionActionMode;
    /**
     * Delay in milliseconds before a photo tap becomes a click, so that a second tap within this
     * time cancels it.
     */
    private static final long DELAYED_EVENT_SETTLE_TIME_INTERVAL = 300L;
    private final Handler actionHandler = new Handler();

    /**
     * Runs the current exit action at most once and then clears it, so a later destroy of the
     * action mode does not repeat the cleanup.
     */
    private final Runnable actionModeDestroyRunnable = new Runnable() {
        @Override
        public void run() {
            if (onActionModeExit != null) {
                onActionModeExit.run();
            }
            onActionModeExit = null;
        }
    };

    /**
     * Set as the tag of an action mode that is finished on purpose (on pause or back), so its
     * destroy callback cleans up at once instead of posting.
     */
    private static final Object DESTROY_ACTIONS_TAG = "DestroyActions";

    /**
     * Restarts the edit action mode after a text-selection mode ends, but only while the activity
     * is resumed and no edit mode is already running.
     */
    private final Runnable actionModeRestoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (textEditActionMode == null && resumed) {
                textEditActionMode = startActionMode(textEditActionCallback);
            }
        }
    };

    /**
     * Callbacks for the action mode that stands for an open tool. Closing it by the system's done
     * or back action triggers the tool's cleanup through onActionModeExit.
     */
    private final ActionMode.Callback textEditActionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A new mode cancels any cleanup or restore still queued. If a selection mode replaces
            // the edit mode before the posted destroy runnable runs, that cleanup is skipped and
            // the tool stays open.
            actionHandler.removeCallbacks(actionModeDestroyRunnable);
            actionHandler.removeCallbacks(actionModeRestoreRunnable);
            textEditActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            textEditActionMode = null;

            // Tagged modes clean up synchronously. Otherwise the cleanup is posted, which gives a
            // replacing action mode the chance to cancel it in onCreateActionMode.
            if (mode != null && DESTROY_ACTIONS_TAG.equals(mode.getTag())) {
                actionModeDestroyRunnable.run();
            } else {
                actionHandler.post(actionModeDestroyRunnable);
            }
        }
    };

    /**
     * Callbacks for the text-selection action mode of the sentiment field, so that selecting text
     * does not close the text tool.
     */
    private final ActionMode.Callback textSelectionActionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionHandler.removeCallbacks(actionModeDestroyRunnable);
            actionHandler.removeCallbacks(actionModeRestoreRunnable);
            textSelectionActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            textSelectionActionMode = null;

            // While an edit mode is still active it keeps handling its own cleanup, so nothing
            // needs to be scheduled here.
            if (textEditActionMode != null) {
                return;
            }

            // A tagged selection mode runs the tool cleanup immediately; an untagged one posts a
            // restart of the edit action mode instead.
            if (mode != null && DESTROY_ACTIONS_TAG.equals(mode.getTag())) {
                actionModeDestroyRunnable.run();
            } else {
                actionHandler.post(actionModeRestoreRunnable);
            }
        }
    };

    /**
     * The running zoom animation, or null. Both zoom methods cancel it before starting a new one
     * so the two never animate the container together.
     */
    private Animator animator;
    /**
     * Card size in inches (5 by 7), used for the print asset and the print media size.
     */
    private static final int TEMPLATE_WIDTH = 5;
    private static final int TEMPLATE_HEIGHT = 7;
    private static final int STORAGE_ACCESS_PERMISSIONS_REQUEST_CODE = 2017;
    /**
     * True only between onPostResume and onPause. It gates the photo picker launch and the
     * action-mode restore.
     */
    private boolean resumed;
    private SVG templateSvg;

    /**
     * Result of setImageFromUri. STATUS_NEEDS_PERMISSION means a permission request was started
     * and the outcome is handled in onRequestPermissionsResult.
     */
    private static enum ImageOpeningStatus {
        STATUS_OK,
        STATUS_NEEDS_PERMISSION,
        STATUS_ERROR,
    }

    /**
     * Runs the action now if the template is already laid out; otherwise it queues the action for
     * setTemplateReady.
     */
    private void whenTemplateIsReady(Runnable runnable) {
        if (templateContainerPrepared) {
            runnable.run();
        } else {
            pendingOperations.add(runnable);
        }
    }

    /**
     * Drains the queue in first-in, first-out order, removing each entry before running it. An
     * action queued while draining runs right away, because the flag is already set.
     */
    private void setTemplateReady() {
        templateContainerPrepared = true;

        while (pendingOperations.size() > 0) {
            pendingOperations.remove(0).run();
        }
    }

    private final ArrayList<Runnable> pendingOperations = new ArrayList<>();
    /**
     * Set only once the overlay, photo hole and text box are placed and a further pre-draw pass
     * has happened.
     */
    private volatile boolean templateContainerPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The template's asset name. It is also the prefix of the per-card preference keys and the
        // key for the saved photo transformation.
        svgName = getIntent().getStringExtra("svgName");

        sharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
        sharedPreferencesTransformation = getSharedPreferences(TAG_TRANSFORMATION, MODE_PRIVATE);
        // Starts from the cached photo URI. A missing key parses to an empty URI, which later
        // checks with TextUtils.isEmpty treat as no photo.
        selectedImageUri = Uri.parse(sharedPreferences.getString(KEY_SELECTED_IMAGE, ""));

        // After recreation, the URI and extras from the saved state replace the value from
        // preferences.
        if (savedInstanceState != null) {
            String selectedImageUriStr = savedInstanceState.getString(KEY_SELECTED_IMAGE_URI);
            if (selectedImageUriStr != null) {
                selectedImageUri = Uri.parse(selectedImageUriStr);
                selectedImageExtras = savedInstanceState.getBundle(KEY_SELECTED_IMAGE_EXTRAS);
            }
        }

        if (selectedImageUri == null) {
            selectedImageUri = readSelectedImageUriFromPrefs();
            selectedImageExtras = readSelectedImageExtrasFromPrefs();
        }

        selectedFilterIndex = sharedPreferences.getInt(KEY_FILTER_INDEX, 0);
        // A saved index outside CardColorFilter.ARRAY, for example -1, falls back to 0, so the
        // array lookups in applyImageFilter and saveCardIntoSharedPref stay in range.
        if (selectedFilterIndex < 0 || selectedFilterIndex >= CardColorFilter.ARRAY.length) {
            selectedFilterIndex = 0;
        }

        textConfiguration = new TextEditFragment.TextConfiguration();

        setContentView(R.layout.activity_card_edit);

        // Buttons are created but locked until the template has loaded. onPostExecute unlocks
        // them.
        initializeButtons();
        lockTools();

        templateContainer = findViewById(R.id.template_container);

        ProgressBar templateProgress = templateContainer.findViewById(R.id.template_progress_bar);
        templateProgress.bringToFront();
        templateProgress.setVisibility(View.VISIBLE);

        printMetricsUtil = new PrintMetricsUtil(this);

        // Parses the metadata, loads the SVG and renders the template bitmap in the background.
        // The views are then built on the main thread in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    templateMetadata = TemplateUtil.parseSVGMetadata(CardEditActivity.this, svgName);
                    templateSvg = TemplateUtil.loadAndFixSVG(CardEditActivity.this, svgName);
                    templateSvg.registerExternalFileResolver(new SimpleAssetResolver(getAssets()));

                    // A colour saved for this card is applied to the SVG elements before the first
                    // render, so the first bitmap already has it.
                    if (sharedPreferences.contains(getCardSpecificKey(KEY_CARD_COLOR))) {
                        templateMetadata.cardColor = sharedPreferences.getInt(getCardSpecificKey(KEY_CARD_COLOR), 0);
                        TemplateUtil.setElementsColor(templateSvg, TemplateUtil.ID_APPLY_COLOR_PATTERN, templateMetadata.cardColor);
                    }
                    templateCache = TemplateUtil.renderSvgWithDpi(templateSvg, templateCache, TemplateUtil.TEMPLATE_VIEW_DPI);
                    if (sharedPreferences.contains(KEY_TEXT_BOX_CONTENT)) {
                        textBoxContents = sharedPreferences.getString(KEY_TEXT_BOX_CONTENT, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Builds the overlay, then hides the spinner and unlocks the tools, before the
                // template is marked ready by the pre-draw listener.
                buildTemplateContainer(templateCache, templateMetadata);

                ProgressBar templateProgress = templateContainer.findViewById(R.id.template_progress_bar);
                templateProgress.bringToFront();
                templateProgress.setVisibility(View.GONE);

                unlockTools();
            }
        }.execute();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set here rather than in onResume, so photo-picker launches and action-mode restores wait
        // until resume has fully finished.
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scaled photo size and the current photo URI and extras survive recreation; onCreate
        // reads the URI back and onRestoreInstanceState reads the sizes.
        outState.putInt(KEY_SCALED_W, scaledPhotoWidth);
        outState.putInt(KEY_SCALED_H, scaledPhotoHeight);
        outState.putString(KEY_SELECTED_IMAGE_URI, selectedImageUri != null ? selectedImageUri.toString() : null);
        outState.putBundle(KEY_SELECTED_IMAGE_EXTRAS, selectedImageExtras);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These restored sizes are overwritten again when incorporatePicBoxToOverlay runs on the
        // new layout.
        scaledPhotoWidth = savedInstanceState.getInt(KEY_SCALED_W);
        scaledPhotoHeight = savedInstanceState.getInt(KEY_SCALED_H);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the editor state on every stop. The text and the filter index are always
        // written when present, but text colour, size and typeface are written only if the user
        // changed them.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (textBoxContents != null) {
            editor.putString(KEY_TEXT_BOX_CONTENT, textBoxContents);
        }

        editor.putInt(KEY_FILTER_INDEX, selectedFilterIndex);

        // Changed flags are reset after the initial load in incorporateTextBoxToOverlay, so only
        // user edits reach the per-card keys.
        if (textConfiguration.isTextColorChanged()) {
            editor.putInt(getCardSpecificKey(KEY_TEXT_COLOR), textConfiguration.getTextColor());
        }

        if (textConfiguration.isTextSizeChanged()) {
            editor.putInt(getCardSpecificKey(KEY_TEXT_SIZE), textConfiguration.getTextSize());
        }

        if (textConfiguration.isTypefaceChanged()) {
            editor.putString(getCardSpecificKey(KEY_TEXT_TYPEFACE), textConfiguration.getTypefaceName());
        }

        editor.apply();

        // The photo position and scale are saved only while a non-empty photo URI is selected.
        if (photoHole != null && selectedImageUri != null && !TextUtils.isEmpty(selectedImageUri.toString())) {
            photoHole.savePositionAndScale(sharedPreferencesTransformation, svgName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageFile != null && imageFile.exists()) {
            imageFile.deleteOnExit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so onResume can re-enable the print item after a print flow returns.
        getMenuInflater().inflate(R.menu.card_edit_activity_action, menu);
        cardEditMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the tools are locked, every menu item is consumed and does nothing.
        if (toolsLocked) {
            return true;
        }

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_share:
                shareCard();
                return true;

            case R.id.mobile_print:
                // Disabling the item after one press blocks a second print launch until onResume
                // enables it again.
                if (item.isEnabled()) {

                    showPrintPreview();
                    item.setEnabled(false);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    File imageFile;

    @Override
    protected void onResume() {
        super.onResume();

        if (cardEditMenu != null) {
            MenuItem mobilePrintItem = cardEditMenu.findItem(R.id.mobile_print);
            mobilePrintItem.setEnabled(true);
        }

        LockedScrollView scrollView = findViewById(R.id.card_edit_template_area_scroll);

        // Resets the scroll view's virtual height and hides the alignment spacer, which the text
        // zoom sets while editing.
        scrollView.setVirtualHeight(0);

        Space screenAlignment = findViewById(R.id.card_edit_screen_alignment);

        screenAlignment.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // A pending action-mode restore must not run after pause; actionModeRestoreRunnable also
        // checks resumed.
        actionHandler.removeCallbacks(actionModeRestoreRunnable);

        LockedScrollView scrollView = findViewById(R.id.card_edit_template_area_scroll);

        scrollView.setVirtualHeight(0);
        TextEditFragment textEditFragment = (TextEditFragment) getFragmentManager().findFragmentByTag(TEXT_EDIT_FRAGMENT);
        // Removes an open text editor on pause. Its action modes are tagged before finishing, so
        // their cleanup runs synchronously instead of being posted.
        if (textEditFragment != null && textEditFragment.isAdded()) {
            getFragmentManager().beginTransaction()
                    .remove(textEditFragment)
                    .commit();
            if (textEditActionMode != null) {
                textEditActionMode.setTag(DESTROY_ACTIONS_TAG);
                textEditActionMode.finish();
            }

            if (textSelectionActionMode != null) {
                textSelectionActionMode.setTag(DESTROY_ACTIONS_TAG);
                textSelectionActionMode.finish();
            }
        }
    }

    private void showPrintPreview() {
        print();
    }

    /**
     * Copies the picked photo into the app cache through ImageFileUtil. When a file is produced,
     * its file URI is saved under KEY_SELECTED_IMAGE for the next onCreate; an IOException only
     * prints a trace.
     */
    private void saveImageToCache(Uri photoUri) {
        try {
            final Application application = getApplication();
            ImageFileUtil.saveImageToCache(
                    application,
                    application.getContentResolver().openInputStream(photoUri),
                    new ImageFileUtil.SaveImageToCacheCallback() {
                        @Override
                        public void onFinish(File file) {
                            if (file != null) {
                                Uri uri = Uri.fromFile(file);
                                sharedPreferences.edit().putString(KEY_SELECTED_IMAGE, uri.toString()).apply();
                            }
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private String getCardSpecificKey(String key) {
        return svgName + "_" + key;
    }

    private void print() {
        // Prints the same bitmap that sharing uses. A wider-than-tall render is printed as a 7 by
        // 5 inch asset on landscape media.
        Bitmap printBitmap = createPrintableBitmap();
        boolean isLandscape = printBitmap.getWidth() > printBitmap.getHeight();

        ImageAsset card = new ImageAsset(
                this,
                printBitmap,
                ImageAsset.MeasurementUnits.INCHES,
                isLandscape ? TEMPLATE_HEIGHT : TEMPLATE_WIDTH,
                isLandscape ? TEMPLATE_WIDTH : TEMPLATE_HEIGHT);
        ImagePrintItem cardPrintItem = new ImagePrintItem(
                PrintUtil.mediaSize5x7,
                PrintItem.ScaleType.FILL_OR_CENTER,
                card);

        PrintJobData printJobData = new PrintJobData(this, cardPrintItem);
        printJobData.setConsiderPrinterMargins(true);

        // PrintAttributes.MediaSize takes sizes in thousandths of an inch, so 5 and 7 inches
        // become 5000 and 7000.
        PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("na_5x7_5x7in", "5 x 7", TEMPLATE_WIDTH * 1000, TEMPLATE_HEIGHT * 1000);
        mediaSize = isLandscape ? mediaSize.asLandscape() : mediaSize;

        // No minimum margins, and a resolution equal to the template view DPI used to render the
        // bitmap.
        printJobData.setPrintDialogOptions(new PrintAttributes.Builder()
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setMediaSize(mediaSize)
                .setResolution(new PrintAttributes.Resolution("160", "160", TemplateUtil.TEMPLATE_VIEW_DPI, TemplateUtil.TEMPLATE_VIEW_DPI))
                .build());

        // These static print settings are set before the job data is registered and printing
        // starts.
        PrintUtil.is4x5media = false;
        PrintUtil.doNotEncryptDeviceId = false;
        PrintUtil.setPrintJobData(printJobData);

        // Records the card details and the off-ramp name in shared strings before the print
        // metrics data is built from them.
        saveMetricsData();
        putSharedString("off_ramp", "Android Print");
        if (printMetricsUtil == null) printMetricsUtil = new PrintMetricsUtil(this);
        PrintUtil.print(this, printMetricsUtil.getPrintMetricsData(this));

    }

    private void saveMetricsData() {
        saveCardIntoSharedPref();
    }

    private void saveCardIntoSharedPref() {
        // Stores the card's template, colour, filter, font, font size, colour and message as
        // shared strings, which the metrics use.
        String filterUsed = CardColorFilter.NAMES_ARRAY[selectedFilterIndex];
        String message = ((EditText) findViewById(R.id.sentiment_edit_text)).getText().toString();
        putSharedString("template_name", templateMetadata.templateName);
        // The colour's hex string without its first two digits, the alpha: for example 0xFFE53935
        // gives "ffe53935" and so "#E53935".
        putSharedString("card_color", "#" + Integer.toHexString(templateMetadata.cardColor).substring(2).toUpperCase());
        putSharedString("filter", filterUsed);
        putSharedString("font", FontManager.getFontName(textConfiguration.getTypeface()));
        // Converts the on-screen text size back to template units, for example size 48 at
        // templateScale 2 gives "24".
        putSharedString("font_size", Integer.toString(Math.round(textConfiguration.getTextSize() / templateScale)));
        putSharedString("font_color", "#" + Integer.toHexString(textConfiguration.getTextColor()).substring(2).toUpperCase());
        putSharedString("message_type", "Text");
        putSharedString("template_text", message);
    }

    private void shareCard() {
        try {
            // Renders the card, writes it as a JPEG at quality 100 into a cache file, and offers
            // it through a share chooser; any exception shows a toast instead.
            Bitmap bitmap = createPrintableBitmap();

            if (bitmap == null) {
                Toast.makeText(this, "No Image Found", Toast.LENGTH_SHORT).show();
                return;
            }

            // A leftover file from an earlier share is deleted first, so the JPEG is written into
            // a fresh file.
            File cacheFile = ImageFileUtil.createImageFile(getApplicationContext(), "shareImage");
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            OutputStream out = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            saveMetricsData();
            putSharedString("off_ramp", "android share");

            // Metrics and the share event are sent only when the data-usage settings allow both
            // device and app.
            if (DroidCardApp.getDataUsageSettings(CardEditActivity.this).isDeviceAndAppAllowed()) {
                printMetricsUtil.sendPrintMetrics();
                DroidCardApp.sendEvent(DroidCardApp.EVENT_CATEGORY_FULFILLMENT, DroidCardApp.EVENT_ACTION_SHARE, DroidCardApp.EVENT_LABEL_SHARE_COMPLETED);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, ImageFileUtil.shareableUriFromImageFile(this, cacheFile));
            startActivity(Intent.createChooser(share, "Share via..."));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to Share", Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap createPrintableBitmap() {
        // Hides the camera icon, turns off suggestion underlines and the text border, draws the
        // container, then restores all three, so the output holds only the card.
        ImageView icon = templateContainer.findViewById(R.id.id_camera_icon);
        SentimentEditText editText = templateContainer.findViewById(R.id.sentiment_edit_text);

        int inputType = editText.getInputType();
        icon.setVisibility(View.INVISIBLE);
        editText.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSuppressBorder(true);

        // scale the SVG document size (72 units per inch) to 160 dpi
        int width = (int) (templateSvg.getDocumentWidth() * (TemplateUtil.TEMPLATE_VIEW_DPI / (float) TemplateUtil.TEMPLATE_DESIGN_DPI));
        int height = (int) (templateSvg.getDocumentHeight() * (TemplateUtil.TEMPLATE_VIEW_DPI / (float) TemplateUtil.TEMPLATE_DESIGN_DPI));

        // At 160 DPI a 360 by 504 unit document, 5 by 7 inches at 72 units, gives an 800 by 1120
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(TemplateUtil.TEMPLATE_VIEW_DPI);
        Canvas canvas = new Canvas(bitmap);

        // Scales the container's on-screen size to the bitmap size; a 400 pixel wide container
        // drawn into an 800 pixel bitmap is scaled by 2.
        canvas.scale(width / (float) templateContainer.getWidth(), height / (float) templateContainer.getHeight());

        templateContainer.draw(canvas);

        icon.setVisibility(View.VISIBLE);
        editText.setInputType(inputType);
        editText.setSuppressBorder(false);

        return bitmap;
    }

    /**
     * The insertion order sets the toolbar order: Color, Photo, Filter, Text.
     */
    private void initializeToolBarButtonInfo() {
        toolBarButtonInfos.add(new ToolBarButtonInfo("Color", R.drawable.ic_color_menu));
        toolBarButtonInfos.add(new ToolBarButtonInfo("Photo", R.drawable.select_photo_button));
        toolBarButtonInfos.add(new ToolBarButtonInfo("Filter", R.drawable.filter_menu_button));
        toolBarButtonInfos.add(new ToolBarButtonInfo("Text", R.drawable.text_menu_button));
    }

    /**
     * Adds the template bitmap as an overlay and waits for it to be measured. Then it places the
     * photo hole and text box at scaled positions, loads the saved photo or applies the filter,
     * and marks the template ready one draw pass later.
     */
    public void buildTemplateContainer(final Bitmap bitmap, final TemplateMetadata templateMetadata) {

        // The keyboard stays hidden and the layout is not resized while the card is shown;
        // hideKeyboard restores the same mode.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Overlay the template bitmap on the card_overlay
        final ImageView overlay = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        overlay.setId(R.id.id_template_bitmap);
        overlay.setImageBitmap(bitmap);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlay.setAdjustViewBounds(true);
        overlay.setLayoutParams(layoutParams);

        // The first photo is the template's preview drawable, found by the resource name "pi_"
        // followed by previewImage.
        if (photoHole == null) {
            updatePhotoHole(getResources().getDrawable(getResources().getIdentifier("pi_" + templateMetadata.previewImage, "drawable", getApplicationContext().getPackageName())));
        }


        // We need to wait until the overlay view measuremnts are done so that we can use its
        // measured values later
        overlay.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Do not add card_overlay to template container if it's height is 0
                        // We shall try to get its height by a later attempt
                        if (overlay.getMeasuredHeight() <= 0) {
                            return true;
                        }

                        // The listener is removed once the height is known, so the boxes are added
                        // only once.
                        ViewTreeObserver obs = overlay.getViewTreeObserver();
                        obs.removeOnPreDrawListener(this);

                        // The pic box must come first: it sets templateScale and the scaled photo
                        // size that setImageFromUri needs.
                        incorporatePicBoxToOverlay(templateContainer, overlay, templateMetadata);
                        incorporateTextBoxToOverlay(templateContainer, overlay, templateMetadata);

                        // With a saved photo, its transformation is restored only after it opened;
                        // otherwise the filter is applied to the preview drawable.
                        if (!TextUtils.isEmpty(selectedImageUri.toString())) {
                            if (setImageFromUri(false) == ImageOpeningStatus.STATUS_OK) {
                                photoHole.restorePositionAndScale(sharedPreferencesTransformation, svgName);
                            }
                        } else {
                            applyImageFilter(selectedFilterIndex);
                        }

                        // Marks the template ready on the next pre-draw, after the newly added
                        // views have been laid out, then removes itself. Returning false cancels
                        // that draw pass.
                        obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                overlay.getViewTreeObserver().removeOnPreDrawListener(this);
                                setTemplateReady();
                                return false;
                            }
                        });

                        return false;
                    }
                });

        // The overlay is added after its listener is registered, so the first measure pass
        // triggers it.
        templateContainer.addView(overlay);

    }

    /**
     * The first call creates the photo view from the drawable with no colour filter; later calls
     * swap the image into the existing view.
     */
    private void updatePhotoHole(Drawable bitmapDrawable) {
        if (photoHole == null) {
            photoHole = new PhotoSortrView(getApplicationContext(), bitmapDrawable);
            photoHole.setId(R.id.id_photo_hole);
            photoHole.getImage().clearColorFilter();
        } else {
            photoHole.switchImages(getApplicationContext(), bitmapDrawable);
            photoHole.invalidate();
        }
    }

    /**
     * Swaps the bitmap of the overlay ImageView, found by id, without changing its layout.
     */
    public void reloadTemplateBitmap(Bitmap bitmap) {
        ImageView overlay = findViewById(R.id.id_template_bitmap);
        overlay.setImageBitmap(bitmap);
    }

    private void incorporatePicBoxToOverlay(RelativeLayout parent, final ImageView overlay, TemplateMetadata templateMetadata) {
        // Scale the picture box with the template bitmap card_overlay scale
        templateScale = calculateOverlayScale(overlay, templateMetadata);
        RectF scaledPicBox = calculateScaledDimensions(templateMetadata.picBox, templateScale);

        scaledPhotoWidth = (int) (scaledPicBox.right - scaledPicBox.left);
        scaledPhotoHeight = (int) (scaledPicBox.bottom - scaledPicBox.top);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledPhotoWidth, scaledPhotoHeight);
        layoutParams.setMargins((int) scaledPicBox.left, (int) scaledPicBox.top, 0, 0);

        // Inserted at index 0, so the photo hole lies behind the overlay and shows only through
        // its transparent areas.
        parent.addView(photoHole, 0, layoutParams);

        photoHole.loadImages(getApplicationContext(), scaledPhotoWidth, scaledPhotoHeight, 0);

        // only touch pixels with alpha for the template. It lets users touch the photo behind the template.
        overlay.setOnTouchListener(new View.OnTouchListener() {

            private final Matrix inverse = new Matrix();
            private final float[] touchPoint = new float[]{0, 0};

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoint[0] = event.getX();
                        touchPoint[1] = event.getY();
                        // Maps the touch into template bitmap coordinates. The overlay consumes
                        // the touch only over pixels with alpha, so touches on transparent areas,
                        // or outside the bitmap, reach the photo hole behind it.
                        overlay.getImageMatrix().invert(inverse);
                        inverse.mapPoints(touchPoint);
                        int x = (int) touchPoint[0], y = (int) touchPoint[1];
                        return x >= 0 && y >= 0 && x < templateCache.getWidth() && y < templateCache.getHeight()
                                && Color.alpha(templateCache.getPixel(x, y)) > 0;
                }

                // When ACTION_DOWN is not consumed, Android sends no later events of that gesture
                // to the overlay, so moves and ups reach the view underneath.
                return false;
            }
        });

        // detect taps on the photo to open the photo picker; swallow touches while tools are locked
        photoHole.setOnTouchListener(new View.OnTouchListener() {
            // Tap-detection state. actionId changes on every touch down so that a posted click
            // from an earlier tap can tell that a newer touch has started.
            private boolean waitingUp;
            private int moveCounter;
            private long actionId;
            private Runnable clickRunnable;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (toolsLocked) return true;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A down while a click is still pending cancels it: clickRunnable is
                        // cleared and waitingUp stays false, so a quick double tap opens nothing.
                        actionId++;
                        moveCounter = 0;

                        if (clickRunnable != null) {
                            clickRunnable = null;
                        } else {
                            waitingUp = true;
                        }
                       break;
                    case MotionEvent.ACTION_UP:
                        // An up with no multi-touch and fewer than three moves posts a delayed
                        // click; the click fires only if no new down has come in the meantime.
                        if (waitingUp) {
                            clickRunnable = new Runnable() {
                                long myActionId = actionId;
                                public void run() {
                                    if (myActionId == actionId) {
                                        photoHole.performClick();
                                        clickRunnable = null;
                                    }
                                }
                            };
                            photoHole.postDelayed(clickRunnable, DELAYED_EVENT_SETTLE_TIME_INTERVAL);
                        }
                        // fall through
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                        // An up, an extra pointer or a cancel ends the current tap candidate.
                        waitingUp = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveCounter++;
                        // Up to two move events still count as a tap; the third one cancels it.
                        waitingUp &= (moveCounter < 3);
                        break;
                }

                // Always returns false, so PhotoSortrView still gets every event for dragging and
                // scaling.
                return false;
            }
        });

        // Reached only through performClick from the delayed tap runnable, and opens the photo
        // picker.
        photoHole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelectPhotoIntent(v);
            }
        });

        // The camera icon is centred over the photo hole and is added after it, so it draws above.
        addCameraIconToPhotoHole(scaledPhotoWidth, scaledPhotoHeight, (int) scaledPicBox.left, (int) scaledPicBox.top, parent);

    }

    private void addCameraIconToPhotoHole(int scaledPhotoWidth, int scaledPhotoHeight, int iconLeft, int iconTop, RelativeLayout parent) {
        ImageView cameraIcon = new ImageView(this);

        cameraIcon.setId(R.id.id_camera_icon);
        cameraIcon.setScaleType(ImageView.ScaleType.CENTER);
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_menu_small);

        // Centres the icon in the box; for example left 40, width 600 and icon width 96 give 40 +
        // 300 - 48 = 292.
        int leftMargin = iconLeft + (scaledPhotoWidth / 2) - bitmap.getWidth() / 2;
        int topMargin = iconTop + (scaledPhotoHeight / 2) - bitmap.getHeight() / 2;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(leftMargin, topMargin, 0, 0);
        cameraIcon.setImageBitmap(bitmap);
        cameraIcon.setLayoutParams(layoutParams);

        parent.addView(cameraIcon);
    }

    private void dispatchSelectPhotoIntent(View v) {
        // No picker is launched unless the activity is resumed.
        if (!resumed) return;
        Intent intent = new Intent(v.getContext(), SelectPhotoActivity.class);
        intent.putExtra("svgName", svgName);
        // The picker's result returns in onActivityResult with PICK_PHOTO_REQUEST.
        startActivityForResult(intent, PICK_PHOTO_REQUEST);
    }

    /**
     * Places the sentiment field over the template's text box with saved or default font, size,
     * colour and text. Touches open the text editor instead of the keyboard, and every change is
     * copied into textBoxContents.
     */
    private void incorporateTextBoxToOverlay(RelativeLayout parent, ImageView overlay, TemplateMetadata templateMetadata) {
        // Scale the text view box with the template bitmap card_overlay scale
        float scale = calculateOverlayScale(overlay, templateMetadata);
        RectF scaledTextBox = calculateScaledDimensions(templateMetadata.sentiment.textBox, scale);

        int width = (int) (scaledTextBox.right - scaledTextBox.left);
        int height = (int) (scaledTextBox.bottom - scaledTextBox.top);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins((int) scaledTextBox.left, (int) scaledTextBox.top, 0, 0);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final SentimentEditText editText = (SentimentEditText) inflater.inflate(R.layout.template_edit_text, parent, false);

        // The field is not focusable at first, so touching it cannot raise the keyboard;
        // requestTextFocus makes it focusable while the text tool is open.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.clearFocus();
        editText.setBackground(null);
        editText.setCustomSelectionActionModeCallback(textSelectionActionCallback);

        // The saved per-card typeface, size and colour win over the template defaults; the default
        // size is the template font size times the overlay scale.
        String font = sharedPreferences.getString(getCardSpecificKey(KEY_TEXT_TYPEFACE), templateMetadata.sentiment.fontFileName);
        Typeface typeface = FontManager.getFontByFileName(font);
        editText.setTypeface(typeface);

        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        final int textSize = sharedPreferences.getInt(getCardSpecificKey(KEY_TEXT_SIZE), (int) (templateMetadata.sentiment.fontSize * scale));
        final int textColor = sharedPreferences.getInt(getCardSpecificKey(KEY_TEXT_COLOR), templateMetadata.sentiment.fontColor);

        textConfiguration.setTypeface(typeface, font);
        textConfiguration.setTextSize(textSize);
        textConfiguration.setTextColor(textColor);
        textConfiguration.setTarget(editText);
        // Resetting the flags after loading means onStop writes back only values the user changes
        // later.
        textConfiguration.resetChangedFlags();

        // show text
        if (textBoxContents == null) {
            editText.setText(templateMetadata.sentiment.text);
        } else {
            editText.setText(textBoxContents);
        }

        // LEFT and RIGHT map to the matching gravity; any other alignment centres the text.
        switch (templateMetadata.sentiment.textAlignment) {
            case LEFT:
                editText.setGravity(Gravity.LEFT);
                break;
            case RIGHT:
                editText.setGravity(Gravity.RIGHT);
                break;
            default:
                editText.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);

        // A single click locks the tools and opens the text editor fragment, and is ignored while
        // the tools are already locked.
        editText.setOnTouchListener(new SingleClickListener() {

            @Override
            public void onClick(View view) {
                if (toolsLocked) {
                    return;
                }
                lockTools();

                showTextEditorOptions();
            }

        });

        editText.setOnBackButtonPressed(new SentimentEditText.OnBackButtonPressed() {

            @Override
            public void onBackButtonPressed() {
                Fragment fragment = getFragmentManager().findFragmentByTag(TEXT_EDIT_FRAGMENT);
                if (fragment != null && fragment.isAdded()) {

                    // Back acts only while the editor fragment is added, the field has focus and
                    // the input method is active for it.
                    if (editText.hasFocus()) {
                        InputMethodManager mgr = (InputMethodManager) CardEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (mgr.isActive(editText)) {
                            // With no action mode open, back removes the fragment directly.
                            // Otherwise the modes are finished with the tag, so the exit runnable
                            // set in zoomTextIn removes it at once.
                            if (textEditActionMode == null && textSelectionActionMode == null) {
                                getFragmentManager().beginTransaction().remove(fragment).commit();
                                return;
                            }

                            if (textEditActionMode != null) {
                                textEditActionMode.setTag(DESTROY_ACTIONS_TAG);
                                textEditActionMode.finish();
                            }

                            if (textSelectionActionMode != null) {
                                textSelectionActionMode.setTag(DESTROY_ACTIONS_TAG);
                                textSelectionActionMode.finish();
                            }
                        }
                    }
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept in memory on each edit and written to preferences in onStop.
                textBoxContents = s.toString();
            }
        });

        parent.addView(editText, layoutParams);

    }

    /**
     * Animates the template container so the focused text box is centred and enlarged to fill the
     * space left by the border, the action bar, the status bar, the keyboard and, in landscape,
     * the side toolbar.
     */
    private void zoomScreen(EditText editText, int keyboardHeight) {

        Rect hitRect = new Rect();
        Rect boundRect = new Rect();

        final RelativeLayout container = findViewById(R.id.template_container);

        editText.getGlobalVisibleRect(hitRect);
        boundRect.offsetTo(container.getLeft(), container.getTop());
        boundRect.set(container.getLeft(), container.getTop(), container.getLeft() + container.getWidth(),
                container.getTop() + container.getHeight());

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int actionBarHeight = getActionBar().getHeight();

        int statusBarHeight = 0;
        // The status bar height comes from the platform dimension resource, or stays 0 when that
        // resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int actionBarSideWidth = 0;
        // In landscape the toolbar sits beside the card, so its width is taken out of the
        // available width.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBarSideWidth = findViewById(R.id.edit_button_container).getWidth();
        }

        final int border = getResources().getDimensionPixelSize(R.dimen.zoom_decoration_margin);

        View view = findViewById(R.id.card_edit_view);
        int availableHeight = view.getRootView().getHeight() - 2 * border - actionBarHeight - statusBarHeight - keyboardHeight;
        int availableWidth = view.getRootView().getWidth() - 2 * border - actionBarSideWidth;

        // The box grows by the smaller fitting factor, for example an available 1000 by 700 and a
        // 500 by 200 box give min(3.5, 2.0) = 2.0.
        float modifier = Math.min(availableHeight / (float) editText.getHeight(), availableWidth / (float) editText.getWidth());

        int[] clipLocation = new int[2];
        editText.getLocationOnScreen(clipLocation);

        // The anchor is the centre of the free area on screen. The translation moves the box
        // centre onto it, shifted by the border.
        int anchorY = actionBarHeight + (availableHeight / 2) + statusBarHeight;
        int anchorX = availableWidth / 2;

        float selectedFieldY = clipLocation[1] + (editText.getHeight() / 2);
        float selectedFieldX = clipLocation[0] + (editText.getWidth() / 2);

        float selectedAnchorVOffset = selectedFieldY - anchorY;
        float selectedAnchorYOffset = border - selectedAnchorVOffset;

        float selectedAnchorHOffset = selectedFieldX - anchorX;
        float selectedAnchorXOffset = border + actionBarSideWidth - selectedAnchorHOffset;

        // Cancelling a running zoom first makes its listener clear the animator field before the
        // new set replaces it.
        if (animator != null) {
            animator.cancel();
        }

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();

        // With the pivot at the text box centre, scaling keeps that centre in place, so only the
        // translation moves it to the anchor.
        container.setPivotX(editText.getLeft() + editText.getWidth() / 2);
        container.setPivotY(editText.getTop() + editText.getHeight() / 2);
        animators.add(ObjectAnimator.ofFloat(container, View.TRANSLATION_X, 0, selectedAnchorXOffset));
        animators.add(ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0, selectedAnchorYOffset));

        container.setPivotX(editText.getLeft() + editText.getWidth() / 2);
        container.setPivotY(editText.getTop() + editText.getHeight() / 2);
        animators.add(ObjectAnimator.ofFloat(container, View.SCALE_X, 1, modifier));
        animators.add(ObjectAnimator.ofFloat(container, View.SCALE_Y, 1, modifier));

        animatorSet.playTogether(animators);
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
            }
        });
        animatorSet.start();

        animator = animatorSet;


    }

    /**
     * Animates translation and scale back from their current values to identity; at the end or on
     * cancel it also resets the scroll view's virtual height.
     */
    private void zoomScreenOut() {
        if (animator != null) {
            animator.cancel();
        }

        final RelativeLayout container = findViewById(R.id.template_container);

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();

        animators.add(ObjectAnimator.ofFloat(container, View.TRANSLATION_X, container.getTranslationX(), 0));
        animators.add(ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, container.getTranslationY(), 0));
        animators.add(ObjectAnimator.ofFloat(container, View.SCALE_X, container.getScaleX(), 1));
        animators.add(ObjectAnimator.ofFloat(container, View.SCALE_Y, container.getScaleY(), 1));

        animatorSet.playTogether(animators);
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                ((LockedScrollView) findViewById(R.id.card_edit_template_area_scroll)).setVirtualHeight(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
                ((LockedScrollView) findViewById(R.id.card_edit_template_area_scroll)).setVirtualHeight(0);
            }
        });
        animatorSet.start();

        animator = animatorSet;
    }

    /**
     * Scale is the overlay's measured height over the card height, for example 1008 pixels for a
     * 504 unit card gives 2.
     */
    private float calculateOverlayScale(ImageView overlay, TemplateMetadata templateMetadata) {
        // Set the scales for the picbox, textbox, etc
        return overlay.getMeasuredHeight() / templateMetadata.cardHeight;
    }

    private RectF calculateScaledDimensions(RectF rectF, float scale) {
        RectF scaledRect = new RectF();
        scaledRect.set(rectF.left * scale, rectF.top * scale, rectF.right * scale, rectF.bottom * scale);
        return scaledRect;
    }

    /**
     * Rotation in degrees of the loaded photo, passed to the filter menu with its source image.
     */
    private int selectedImageRotation;

    /**
     * Creates one toolbar button per ToolBarButtonInfo; each click locks the tools and is routed
     * by the button's icon resource.
     */
    private void initializeButtons() {
        initializeToolBarButtonInfo();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout buttonSet = findViewById(R.id.edit_button_container);

        for (ToolBarButtonInfo buttonInfo : toolBarButtonInfos) {
            LinearLayout button = (LinearLayout) layoutInflater.inflate(R.layout.edit_toolbar_button, buttonSet, false);
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            final ImageView imageView = button.findViewById(R.id.edit_button_image);
            final int buttonIcon = buttonInfo.getIcon();
            imageView.setImageResource(buttonIcon);
            CustomFont buttonText = button.findViewById(R.id.edit_button_text);
            buttonText.setText(buttonInfo.getName());

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tools are locked before the tool opens. They are unlocked by the tool's
                    // exit runnable, by onActivityResult after the picker, or by the text
                    // delegate's showToolBar.
                    lockTools();
                    switch (buttonIcon) {
                        case R.drawable.select_photo_button:
                            dispatchSelectPhotoIntent(view);
                            break;
                        case R.drawable.text_menu_button:
                            showTextEditorOptions();
                            break;
                        case R.drawable.ic_color_menu:
                            openColorMenu(200);
                            break;
                        case R.drawable.filter_menu_button:
                            openFilterMenu(200);
                            break;
                    }
                }
            });

            buttonSet.addView(button);
        }

    }

    /**
     * The toolsLocked flag is also checked by the menu, the photo touch listener and the text
     * click listener.
     */
    private void lockTools() {
        toolBarButtonSetClickable(findViewById(R.id.edit_button_container), false);

        View sentimentEditText = findViewById(R.id.sentiment_edit_text);
        if (sentimentEditText != null) {
            sentimentEditText.setClickable(false);
        }

        toolsLocked = true;
    }

    private void unlockTools() {
        toolBarButtonSetClickable(findViewById(R.id.edit_button_container), true);

        View sentimentEditText = findViewById(R.id.sentiment_edit_text);
        if (sentimentEditText != null) {
            sentimentEditText.setClickable(true);
        }

        toolsLocked = false;
    }

    /**
     * Opens the filter strip at the bottom of the screen as an edit action mode; ending the mode
     * removes the strip, shows the toolbar and unlocks the tools.
     */
    private void openFilterMenu(int height) {
        final ViewGroup root = findViewById(R.id.card_edit_view);
        final ViewGroup container = findViewById(R.id.edit_button_container);

        onActionModeExit = new Runnable() {
            @Override
            public void run() {
                View filterMenu = findViewById(R.id.activity_card_edit_effect_view);
                ViewGroup container = findViewById(R.id.edit_button_container);

                if (filterMenu != null) {
                    ViewGroup root = findViewById(R.id.card_edit_view);
                    root.removeView(filterMenu);
                }
                container.setVisibility(View.VISIBLE);
                unlockTools();
            }
        };

        // Starting the action mode after setting onActionModeExit means closing the mode runs this
        // menu's cleanup.
        textEditActionMode = startActionMode(textEditActionCallback);

        // In portrait the toolbar is hidden while the menu is open; in landscape it stays visible
        // beside the card.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            container.setVisibility(View.GONE);
        }

        ColorFilterPagerView selectFilterMenu = (ColorFilterPagerView) getLayoutInflater().inflate(R.layout.activity_card_edit_effect_view, root, false);
        selectFilterMenu.setSelectedFilterIndex(selectedFilterIndex);
        selectFilterMenu.addImageFilterChangeListener(imageFilterChangeListener);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        selectFilterMenu.setLayoutParams(params);
        root.addView(selectFilterMenu);
        // The strip previews filters on the current photo drawable, using the stored rotation.
        selectFilterMenu.setSourceImage(photoHole.getImage(), selectedImageRotation);
    }

    /**
     * Opens the colour picker like the filter menu, but the colour view is created once and then
     * only hidden and shown again, so later opens reuse it.
     */
    private void openColorMenu(int height) {
        final ViewGroup container = findViewById(R.id.edit_button_container);
        final ViewGroup root = findViewById(R.id.card_edit_view);

        onActionModeExit = new Runnable() {

            @Override
            public void run() {
                View colorViewer = findViewById(R.id.activity_card_edit_template_color_view);
                ViewGroup container = findViewById(R.id.edit_button_container);
                if (colorViewer != null && colorViewer.getVisibility() == View.VISIBLE) {
                    colorViewer.setVisibility(View.GONE);
                }

                container.setVisibility(View.VISIBLE);
                unlockTools();
            }
        };
        textEditActionMode = startActionMode(textEditActionCallback);

        TemplateColorView selectColorOptionsView = findViewById(R.id.activity_card_edit_template_color_view);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            container.setVisibility(View.GONE);
        }

        if (selectColorOptionsView == null) {
            selectColorOptionsView = (TemplateColorView) getLayoutInflater().inflate(
                    R.layout.activity_card_edit_template_color_view,
                    root,
                    false);

            // The initial selection is the saved per-card colour, or 0 when none has been saved.
            selectColorOptionsView.setColors(
                    templateMetadata.cardColors,
                    sharedPreferences.getInt(getCardSpecificKey(KEY_CARD_COLOR), 0));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            selectColorOptionsView.setLayoutParams(params);
            root.addView(selectColorOptionsView);
        } else {
            selectColorOptionsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onColorSelected(int color) {
        // The print metrics report the card colour from the metadata.
        templateMetadata.cardColor = color;
        // The colour is applied to the template and also saved per card, so onCreate can reapply
        // it next time.
        changeColor(color);
        sharedPreferences.edit().putInt(getCardSpecificKey(KEY_CARD_COLOR), color).apply();
    }

    /**
     * Recolours the SVG and renders it into a new bitmap in the background, then swaps it in on
     * the main thread. The colour view's buttons are disabled while the render runs.
     */
    private void changeColor(int color) {

        new AsyncTask<Integer, Void, Integer>() {
            Bitmap backBuffer;

            @Override
            protected void onPreExecute() {
                CardEditActivity.this.toolBarButtonSetClickable(findViewById(R.id.id_color_select_view), false);
                final ProgressBar progressBar = templateContainer.findViewById(R.id.template_progress_bar);
                progressBar.bringToFront();
                progressBar.setVisibility(View.VISIBLE);

                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                // The SVG object itself is changed, so later renders and the print bitmap keep
                // this colour.
                TemplateUtil.setElementsColor(templateSvg, TemplateUtil.ID_APPLY_COLOR_PATTERN, params[0]);
                backBuffer = TemplateUtil.renderSvgWithDpi(templateSvg, backBuffer, TemplateUtil.TEMPLATE_VIEW_DPI);
                return params[0];
            }

            @Override
            protected void onPostExecute(Integer newColor) {
                // The overlay is given the new bitmap before the old one is recycled, and
                // templateCache is replaced, so the alpha hit-test reads the bitmap on screen.
                CardEditActivity.this.reloadTemplateBitmap(backBuffer);
                templateCache.recycle();
                templateCache = backBuffer;
                templateContainer.setBackgroundColor(newColor);

                ProgressBar progressBar = templateContainer.findViewById(R.id.template_progress_bar);
                progressBar.setVisibility(View.GONE);
                CardEditActivity.this.toolBarButtonSetClickable(findViewById(R.id.id_color_select_view), true);
            }
        }.execute(color);
    }

    /**
     * The view is cast to LinearLayout, and only its direct children change their clickable state.
     */
    private void toolBarButtonSetClickable(View buttonSet, boolean isClickable) {
        for (int i = 0; i < ((LinearLayout) buttonSet).getChildCount(); i++) {
            ((LinearLayout) buttonSet).getChildAt(i).setClickable(isClickable);
        }
    }

    /**
     * A picked photo is applied only after the template is ready, because setImageFromUri needs
     * the scaled photo size. The tools are unlocked afterwards even when the picker was cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Runnable onReadyRunnable = null;
        if (requestCode == PICK_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                selectedImageExtras = data.getExtras();
                selectedImageUri = (Uri) selectedImageExtras.get("selectedPhotoUri");
                // On success the selection is kept and cached; on error it reverts to the last
                // applied one. With a pending permission request it is left for
                // onRequestPermissionsResult.
                onReadyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ImageOpeningStatus imageOpeningStatus = setImageFromUri(true);

                        if (imageOpeningStatus == ImageOpeningStatus.STATUS_OK) {
                            applyImageSelection();
                            saveImageToCache(selectedImageUri);
                        } else if (imageOpeningStatus == ImageOpeningStatus.STATUS_ERROR) {
                            revertImageSelection();
                        }
                    }
                };
            }
        }

        if (onReadyRunnable != null) {
            whenTemplateIsReady(onReadyRunnable);
        }

        // Queued after the photo action, so the unlock always happens once the photo has been
        // handled.
        whenTemplateIsReady(new Runnable() {
            @Override
            public void run() {
                unlockTools();
            }
        });

    }

    private void applyImageSelection() {
        // A new photo starts from the default position: the saved transformation is cleared and
        // the URI and source extras are recorded.
        sharedPreferencesTransformation.edit().clear().apply();
        if (selectedImageUri != null) {
            putSharedString(SELECTED_IMAGE_URL_PREFS_KEY, selectedImageUri.toString());
        }
        if (selectedImageExtras != null) {
            putSharedString(PHOTO_SOURCE_PREFS_KEY, (String) selectedImageExtras.get("photoSource"));
            putSharedString(USER_ID_PREFS_KEY, (String) selectedImageExtras.get("userId"));
            putSharedString(USER_NAME_PREFS_KEY, (String) selectedImageExtras.get("userName"));
        }
    }

    /**
     * Restores the last applied photo URI and extras from the shared strings.
     */
    private void revertImageSelection() {
        selectedImageUri = readSelectedImageUriFromPrefs();
        selectedImageExtras = readSelectedImageExtrasFromPrefs();
    }

    private Uri readSelectedImageUriFromPrefs() {
        String selectedImageUrl = getSharedString(SELECTED_IMAGE_URL_PREFS_KEY);
        return selectedImageUrl != null ? Uri.parse(selectedImageUrl) : null;
    }

    /**
     * Rebuilds only the extras that were stored, and returns null when none of the three strings
     * is found.
     */
    private Bundle readSelectedImageExtrasFromPrefs() {
        Bundle extras = null;
        String photoSource = getSharedString(PHOTO_SOURCE_PREFS_KEY);
        if (photoSource != null) {
            extras = new Bundle();
            extras.putString("photoSource", photoSource);
        }
        String userId = getSharedString(USER_ID_PREFS_KEY);
        if (userId != null) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("userId", userId);
        }
        String userName = getSharedString(USER_NAME_PREFS_KEY);
        if (userName != null) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("userName", userName);
        }

        return extras;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_ACCESS_PERMISSIONS_REQUEST_CODE:
                // Any single granted result counts as granted; an empty result array, as after a
                // cancelled request, counts as denied.
                boolean hasGrantedResults = false;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        hasGrantedResults = true;
                        break;
                    }
                }
                boolean imageOpeningSuccess = false;
                if (hasGrantedResults) {
                    if (selectedImageUri != null) {
                        imageOpeningSuccess = setImageFromUri(false) == ImageOpeningStatus.STATUS_OK;
                        if (imageOpeningSuccess) {
                            applyImageSelection();
                            saveImageToCache(selectedImageUri);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.absent_permissions_toast_title, Toast.LENGTH_SHORT).show();
                }
                // If the photo could not be opened for any reason, the pending selection is
                // replaced by the last applied one.
                if (!imageOpeningSuccess) {
                    revertImageSelection();
                }
                break;
        }
    }

    /**
     * Reads the photo's EXIF rotation, decodes it at about the photo hole size, and installs it
     * with the current filter. A read denied for lack of permission either starts a permission
     * request or shows a toast, depending on the flag.
     */
    private ImageOpeningStatus setImageFromUri(Boolean showPermissionRequest) {
        int degree = 0;
        try {
            degree = exifToDegrees(getPhotoOrientation(selectedImageUri));
        } catch (SecurityException ex) {
            if (showPermissionRequest) {
                requestForReadContentPermissions();
                return ImageOpeningStatus.STATUS_NEEDS_PERMISSION;
            } else {
                Toast.makeText(this, R.string.absent_permissions_toast_title, Toast.LENGTH_SHORT).show();
                return ImageOpeningStatus.STATUS_ERROR;
            }
        }
        // Sides are swapped for 90 and 270 degrees because the decoded bitmap is not yet rotated:
        // a 600 by 800 hole with 90 degrees asks for 800 by 600.
        int requiredWidth = degree == 90 || degree == 270 ? scaledPhotoHeight : scaledPhotoWidth;
        int requiredHeight = degree == 90 || degree == 270 ? scaledPhotoWidth : scaledPhotoHeight;

        Drawable bitmapDrawable = scaledPhotoDrawable(selectedImageUri, requiredWidth, requiredHeight);
        if (bitmapDrawable != null) {
            // The rotation is stored only when decoding succeeded, so the filter menu gets the
            // rotation of the image actually shown.
            selectedImageRotation = degree;
            updatePhotoHole(bitmapDrawable);
            photoHole.loadImages(getApplicationContext(), scaledPhotoWidth, scaledPhotoHeight, degree);
            // An open filter menu switches its previews to the new photo.
            ColorFilterPagerView colorFilterPagerView = findViewById(R.id.activity_card_edit_effect_view);
            if (colorFilterPagerView != null) {
                colorFilterPagerView.setSourceImage(bitmapDrawable, selectedImageRotation);
            }
            bitmapDrawable.setColorFilter(CardColorFilter.ARRAY[selectedFilterIndex]);
            return ImageOpeningStatus.STATUS_OK;
        } else {
            Toast cannotOpenImageToast = Toast.makeText(this, R.string.cannot_open_image_toast_title, Toast.LENGTH_LONG);
            cannotOpenImageToast.setGravity(Gravity.CENTER, 0, 0);
            cannotOpenImageToast.show();
            return ImageOpeningStatus.STATUS_ERROR;
        }
    }

    /**
     * On API levels below 23 nothing is requested here.
     */
    private void requestForReadContentPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_ACCESS_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Decodes the image in two passes, bounds first and then pixels with subsampling. It retries
     * with a larger sample size after running out of memory and caps each side at MAX_BITMAP_SIZE;
     * any failure returns null.
     */
    private Drawable scaledPhotoDrawable(Uri uri, int requestedWidth, int requestedHeight) {
        Drawable result = null;

        try {
            InputStream stream = getContentResolver().openInputStream(uri);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, bmOptions);
            stream.close();

            int photoWidth = bmOptions.outWidth;
            int photoHeight = bmOptions.outHeight;

            if (photoWidth > 0 && photoHeight > 0) {
                // Integer division: a 4000 by 3000 photo for an 800 by 600 hole gives min(5, 5) =
                // 5. BitmapFactory rounds the sample size down to a power of two, and values below
                // 1 act as 1.
                int scaleFactor = Math.min(photoWidth / requestedWidth, photoHeight / requestedHeight);

                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                // Two attempts: the first OutOfMemoryError raises inSampleSize by one, and the
                // second is rethrown to the outer catch, which returns null.
                int bitmapReadSuccessRetriesCount = 2;

                Bitmap bitmap = null;
                System.gc();
                for (int retryAttempt = 0; retryAttempt < bitmapReadSuccessRetriesCount; retryAttempt++) {
                    try {
                        stream = getContentResolver().openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
                        stream.close();
                        break;
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        if (retryAttempt < bitmapReadSuccessRetriesCount - 1) {
                            bmOptions.inSampleSize++;
                        } else {
                            Log.e(TAG, "OOM while read the bitmap", e);
                            throw e;
                        }
                    }
                }

                if (bitmap != null) {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();

                    // A decoded 4096 by 3072 bitmap gives coef min(0.5, 0.667) = 0.5, so 2048 by
                    // 1536; after an OutOfMemoryError, coef becomes 0.425.
                    if (bitmapWidth > MAX_BITMAP_SIZE || bitmapHeight > MAX_BITMAP_SIZE) {
                        double coef = Math.min((double) MAX_BITMAP_SIZE / (double) bitmapWidth,
                                (double) MAX_BITMAP_SIZE / (double) bitmapHeight);
                        System.gc();
                        for (int retryAttempt = 0; retryAttempt < bitmapReadSuccessRetriesCount; retryAttempt++) {

                            int newBitmapWidth = (int) (bitmapWidth * coef);
                            int newBitmapHeight = (int) (bitmapHeight * coef);
                            try {
                                // The scaled copy is made before the original is recycled. If both
                                // attempts fail, the larger bitmap is kept.
                                Bitmap reducedBitmap = Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, false);
                                bitmap.recycle();
                                bitmap = reducedBitmap;
                                break;
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "OOM while reduce the bitmap", e);
                                System.gc();
                                coef *= SCALE_REDUCE_STEP;
                            }
                        }
                    }
                    result = new BitmapDrawable(getResources(), bitmap);
                }
            }
        } catch (Throwable t) {
            // Any error, including a division by zero when the requested size is still 0, ends
            // with a null result.
            t.printStackTrace();
        }
        return result;
    }


    /**
     * Returns the EXIF orientation tag, or ORIENTATION_NORMAL when it cannot be read. Only
     * permission problems are reported to the caller, as SecurityException.
     */
    public int getPhotoOrientation(Uri uri) throws SecurityException {
        int result = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(is);
            result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (SecurityException e) {
            throw e;
        } catch (FileNotFoundException ignored) {
            if (isPermissionNeeded(uri)) {
                throw new SecurityException(ignored);
            }
        } catch (Throwable t) {
            // ignore
        }

        // Every other failure while opening or parsing the stream leaves ORIENTATION_NORMAL.
        return result;
    }

    /**
     * Only file-scheme URIs are checked; a content URI never reports that permission is needed
     * here.
     */
    private boolean isPermissionNeeded(Uri uri) {
        boolean permissionNeeded = false;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists() && !file.canRead()) {
                permissionNeeded = true;
            }
        }
        return permissionNeeded;
    }

    /**
     * Adds the text editor fragment into the tool box, unless one is already added; its delegate
     * is set before the transaction is committed.
     */
    private void showTextEditorOptions() {
        Fragment fragment = getFragmentManager().findFragmentByTag(TEXT_EDIT_FRAGMENT);
        if (fragment != null && fragment.isAdded()) {
            return;
        }
        fragment = new TextEditFragment();
        ((TextEditFragment) fragment).setDelegate(createTextEditDelegate());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.card_edit_tool_box, fragment, TEXT_EDIT_FRAGMENT);
        transaction.commit();
    }

    /**
     * Called by the filter strip. The index is persisted in onStop and applied to the photo at
     * once.
     */
    @Override
    public void onFilterChanged(int newFilterIndex) {
        selectedFilterIndex = newFilterIndex;
        applyImageFilter(newFilterIndex);
    }

    /**
     * The index must be within CardColorFilter.ARRAY, which onCreate's clamp ensures for the saved
     * value.
     */
    private void applyImageFilter(int newFilterIndex) {
        photoHole.getImage().setColorFilter(CardColorFilter.ARRAY[newFilterIndex]);
    }

    /**
     * The callbacks TextEditFragment uses to drive the toolbar, focus, zoom and keyboard, and to
     * read the text settings and template metadata.
     */
    @NonNull
    private TextEditFragment.TextEditDelegate createTextEditDelegate() {
        return new TextEditFragment.TextEditDelegate() {
            @Override
            public void hideToolBar() {
                // The toolbar is hidden only in portrait, where it sits below the card.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ViewGroup buttonContainer = findViewById(R.id.edit_button_container);
                    buttonContainer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void showToolBar() {
                ViewGroup buttonContainer = findViewById(R.id.edit_button_container);
                buttonContainer.setVisibility(View.VISIBLE);
                unlockTools();

            }

            @Override
            public void requestTextFocus() {
                // A virtual height of 0 is replaced by the scroll view's current height; an
                // existing value is kept.
                LockedScrollView scrollView = findViewById(R.id.card_edit_template_area_scroll);
                if (scrollView.getVirtualHeight() == 0) {
                    scrollView.setVirtualHeight(scrollView.getHeight());
                }
                EditText editText = findViewById(R.id.sentiment_edit_text);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
            }

            @Override
            public void clearTextFocus() {
                EditText editText = findViewById(R.id.sentiment_edit_text);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.clearFocus();
            }

            @Override
            public void zoomTextIn(int height, int keyboardHeight) {
                Space space = findViewById(R.id.card_edit_screen_alignment);
                space.getLayoutParams().height = height;
                space.setVisibility(View.INVISIBLE);
                EditText editText = findViewById(R.id.sentiment_edit_text);
                zoomScreen(editText, keyboardHeight);

                // From here the edit action mode stands for the text tool: ending it removes the
                // fragment found by tag.
                onActionModeExit = new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = getFragmentManager().findFragmentByTag(TEXT_EDIT_FRAGMENT);
                        getFragmentManager().beginTransaction()
                                .remove(fragment)
                                .commit();
                    }
                };
                textEditActionMode = startActionMode(textEditActionCallback);
            }

            @Override
            public void zoomTextOut() {
                Space space = findViewById(R.id.card_edit_screen_alignment);
                space.setVisibility(View.GONE);

                zoomScreenOut();
            }

            @Override
            public void showKeyboard(ResultReceiver callback) {
                // The soft-input mode switches to always visible with resize while typing;
                // hideKeyboard switches back to the mode buildTemplateContainer sets.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                EditText editText = findViewById(R.id.sentiment_edit_text);
                InputMethodManager imm = (InputMethodManager) CardEditActivity.this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT, callback);
            }

            @Override
            public void hideKeyboard(ResultReceiver callback) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                EditText editText = findViewById(R.id.sentiment_edit_text);
                InputMethodManager imm = (InputMethodManager) CardEditActivity.this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0, callback);
            }

            @Override
            public TextEditFragment.TextConfiguration getTextConfiguration() {
                return textConfiguration;
            }

            @Override
            public TemplateMetadata getMetadata() {
                return templateMetadata;
            }
        };
    }

    /**
     * Clears both preference files, removing saved text, filter, colours, fonts, photo selection
     * and photo transformations for all cards.
     */
    public static void clearPreferences(@NonNull Context context) {
        context.getSharedPreferences(TAG, MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(TAG_TRANSFORMATION, MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Maps the three EXIF rotation constants to 90, 180 and 270 degrees; every other orientation
     * value, including flips, maps to 0.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
