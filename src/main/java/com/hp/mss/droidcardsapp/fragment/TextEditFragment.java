/*
 * Shows a panel of text-editing tools: a tab group and a view pager kept in step, with pages for
 * the keyboard, font choice and font settings. The host supplies a TextEditDelegate through
 * setDelegate. The fragment uses it to focus the text, show or hide the keyboard, hide the toolbar
 * and zoom, and the font pages edit the delegate's shared TextConfiguration. onResume wires the
 * tabs and pager and calls activate. When the keyboard detector reports the keyboard, the panel
 * waits for the next draw, sizes its spacer, zooms the text and becomes visible. onPause reverses
 * these steps.
 */
package com.hp.mss.droidcardsapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.fragment.controller.FontSelectorController;
import com.hp.mss.droidcardsapp.fragment.controller.TextSettingsController;
import com.hp.mss.droidcardsapp.keyboarddetection.KeyboardDetector;
import com.hp.mss.droidcardsapp.model.TemplateMetadata;
import com.hp.mss.droidcardsapp.view.SentimentEditText;

public class TextEditFragment extends Fragment implements KeyboardDetector.KeyboardEventListener {

    /**
     * Tab ids in page order: an index into this array is a pager position, so it must stay aligned
     * with pages.
     */
    private static final int[] buttonIds = new int[]{
            R.id.text_tool_keyboard,
            R.id.text_tool_fonts,
            R.id.text_tool_font_settings
    };

    /**
     * Page factories indexed by pager position. The keyboard page is an empty view, since that
     * tool is the soft keyboard itself.
     */
    private final PageHolder[] pages = new PageHolder[]{
            new PageHolder() {
                @Override
                public View inflate(Context context, LayoutInflater inflater, ViewGroup container) {
                    return new View(context);
                }
            },
            new PageHolder() {
                FontSelectorController controller;

                @Override
                public View inflate(Context context, LayoutInflater inflater, ViewGroup container) {
                    View view = inflater.inflate(R.layout.view_text_edit_select_font_tool, container, false);
                    controller = new FontSelectorController(view);
                    // Reads the delegate without a null check, so setDelegate must have been
                    // called before the pager builds this page.
                    controller.setModel(TextEditFragment.this.delegate.getTextConfiguration());
                    return view;
                }
            },
            new PageHolder() {
                TextSettingsController controller;

                @Override
                public View inflate(Context context, LayoutInflater inflater, ViewGroup container) {
                    View view = inflater.inflate(R.layout.view_text_edit_font_settings_tool, container, false);
                    controller = new TextSettingsController(view);
                    controller.setModel(TextEditFragment.this.delegate.getTextConfiguration());
                    controller.setMetadata(delegate.getMetadata());
                    return view;
                }
            }
    };

    private ViewPager toolsContainer;
    private RadioGroup tabsGroup;
    private KeyboardDetector keyboardDetector;
    private TextEditDelegate delegate;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_text_edit_tools, container, false);
        toolsContainer = root.findViewById(R.id.text_tools_container);
        tabsGroup = root.findViewById(R.id.text_tools_tabs);
        // Starts hidden; the panel becomes visible only after the keyboard-driven measurement in
        // startFindKeyboardHeight.
        root.setVisibility(View.INVISIBLE);
        ((RadioButton) root.findViewById(R.id.text_tool_keyboard)).setChecked(true);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The detector is created once per fragment, and onDestroy clears it. With no activity or
        // decor view none is made, and every later use checks for null.
        if (keyboardDetector == null) {
            Activity activity = getActivity();
            View decorView = activity != null ? activity.getWindow().getDecorView() : null;
            if (decorView != null) {
                keyboardDetector = new KeyboardDetector(this, decorView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden again on each resume so it reappears only after a fresh measurement.
        root.setVisibility(View.INVISIBLE);
        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tab changes are ignored until a delegate exists, because updateToolsPage calls
                // it unchecked.
                if (delegate == null)
                    return;
                updateToolsPage(checkedId);
            }
        });
        // A new adapter on each resume builds fresh pages and controllers bound to the delegate's
        // current configuration.
        TextToolsAdapter adapter = new TextToolsAdapter();
        toolsContainer.setAdapter(adapter);
        toolsContainer.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Checking the tab fires the checked-change listener, which runs updateToolsPage
                // for that page. Swiping thus also shows or hides the keyboard to suit the page.
                int tabId = buttonIds[position];
                tabsGroup.check(tabId);
            }
        });
        activate();
    }

    /**
     * Resets to the keyboard tab and first page. With a delegate present, it also hides the
     * toolbar, focuses the text, opens the keyboard and starts the detector so onKeyboardShown can
     * reveal the panel. It is public and is also called from onResume.
     */
    public void activate() {
        tabsGroup.check(R.id.text_tool_keyboard);
        toolsContainer.setCurrentItem(0);
        if (delegate != null) {
            delegate.hideToolBar();
            delegate.requestTextFocus();
            // new Handler() binds to the calling thread's looper, so activate must run on a thread
            // with one; the receiver ignores its result.
            delegate.showKeyboard(new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                }
            });
            if (keyboardDetector != null)
                keyboardDetector.startObserving();
        }
    }

    /**
     * Once true, later keyboard-shown events no longer re-measure the panel, until onPause hides it.
     */
    boolean areTextTabsVisible;

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Only the first shown event after a resume or pause starts a measurement; later keyboard
        // events are ignored while the panel is visible.
        if (!areTextTabsVisible) {
            startFindKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void onKeyboardHidden() {

    }

    /**
     * The pending pre-draw listener; it is non-null only between startFindKeyboardHeight and its
     * first pre-draw or a stop.
     */
    private ViewTreeObserver.OnPreDrawListener keyboardHeightFinder;

    private void startFindKeyboardHeight(final int currentKeyboardHeight) {
        // Replaces any pending listener, so at most one measurement waits at a time.
        if (keyboardHeightFinder != null)
            stopFindKeyboardHeight();
        keyboardHeightFinder = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so it runs once; the layout change from fixTabsHeight would
                // otherwise bring it back on the next pass.
                stopFindKeyboardHeight();
                int toolsHeight = fixTabsHeight();
                // The second argument adds the tab strip to the keyboard height, for example 700 +
                // 120 = 820.
                delegate.zoomTextIn(toolsHeight, currentKeyboardHeight + (tabsGroup != null ? tabsGroup.getHeight() : 0));
                root.setVisibility(View.VISIBLE);
                areTextTabsVisible = true;
                // Returning true lets the current frame draw.
                return true;
            }
        };
        root.getViewTreeObserver().addOnPreDrawListener(keyboardHeightFinder);
    }

    /**
     * Sizes the top spacer to the root height minus the tab strip: a 900-pixel root with 120-pixel
     * tabs gives 780. requestLayout applies the new height, and the value is also returned as the
     * tools height for zoomTextIn.
     */
    private int fixTabsHeight() {
        Rect rootArea = new Rect(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        Rect tabsArea = new Rect(tabsGroup.getLeft(), tabsGroup.getTop(), tabsGroup.getRight(), tabsGroup.getBottom());
        int height = rootArea.height() - tabsArea.height();
        root.findViewById(R.id.text_tools_top_spacer).getLayoutParams().height = height;
        root.requestLayout();
        return height;
    }

    private void stopFindKeyboardHeight() {
        // onPause calls this even when no measurement is pending.
        root.getViewTreeObserver().removeOnPreDrawListener(keyboardHeightFinder);
        keyboardHeightFinder = null;
    }

    /**
     * Undoes activate: shows the toolbar, drops focus, hides the keyboard, zooms out, hides the
     * panel so that the next keyboard-shown event measures it again, and cancels any pending
     * measurement.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (delegate != null) {
            delegate.showToolBar();
            delegate.clearTextFocus();
            delegate.hideKeyboard(null);
            delegate.zoomTextOut();
        }
        if (keyboardDetector != null)
            keyboardDetector.stopObserving();
        root.setVisibility(View.INVISIBLE);
        areTextTabsVisible = false;
        stopFindKeyboardHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (keyboardDetector != null) {
            keyboardDetector.stopObserving();
            keyboardDetector = null;
        }
    }

    /**
     * Must be set before onResume builds the pages, since the font pages read the delegate's
     * configuration when inflated.
     */
    public void setDelegate(TextEditDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Callbacks the host implements. zoomTextIn receives the spacer height and the
     * keyboard-plus-tabs height.
     */
    public interface TextEditDelegate {
        void requestTextFocus();

        void showKeyboard(ResultReceiver resultReceiver);

        void hideKeyboard(ResultReceiver resultReceiver);

        void clearTextFocus();

        void zoomTextIn(int height, int keyboardHeight);

        void zoomTextOut();

        TextConfiguration getTextConfiguration();

        TemplateMetadata getMetadata();

        void showToolBar();

        void hideToolBar();
    }

    /**
     * Holds the current typeface, size and color. Each setter raises that value's changed flag,
     * which only resetChangedFlags clears. Every setter, and setTarget, reapplies all three values
     * to the target field.
     */
    public static class TextConfiguration {
        private boolean typefaceChanged;
        private String typefaceName;
        private Typeface typeface;
        private boolean textSizeChanged;
        private int textSize;
        private boolean textColorChanged;
        private int textColor;
        private SentimentEditText target;

        public boolean isTypefaceChanged() {
            return typefaceChanged;
        }

        public boolean isTextSizeChanged() {
            return textSizeChanged;
        }

        public boolean isTextColorChanged() {
            return textColorChanged;
        }

        public void resetChangedFlags() {
            typefaceChanged = false;
            textSizeChanged = false;
            textColorChanged = false;
        }

        public String getTypefaceName() {
            return typefaceName;
        }

        public Typeface getTypeface() {
            return typeface;
        }

        public void setTypeface(Typeface typefaceValue, String typefaceName) {
            typeface = typefaceValue;
            this.typefaceName = typefaceName;
            typefaceChanged = true;
            updateTarget();
        }

        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int size) {
            textSize = size;
            textSizeChanged = true;
            updateTarget();
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int color) {
            textColor = color;
            textColorChanged = true;
            updateTarget();
        }

        public void setTarget(SentimentEditText target) {
            this.target = target;
            updateTarget();
        }

        /**
         * Applies every value together, with size in pixels and link color matching the text
         * color. Before any size is set textSize is 0, so a target set first gets 0 pixels. Off
         * the main thread the change is posted to the view, and the runnable reads the fields when
         * it runs, so it applies the latest values.
         */
        private void updateTarget() {
            if (target != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    target.setTypeface(typeface);
                    target.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    target.setTextColor(textColor);
                    target.setLinkTextColor(textColor);
                } else {
                    target.postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            target.setTypeface(typeface);
                            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            target.setTextColor(textColor);
                            target.setLinkTextColor(textColor);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds one pager page on demand; holders may keep the controller they create.
     */
    private interface PageHolder {
        View inflate(Context context, LayoutInflater inflater, ViewGroup container);
    }

    /**
     * The view each holder returns is itself the key object, which is why isViewFromObject
     * compares by identity. A page the pager destroys and rebuilds gets a new view and controller.
     */
    private class TextToolsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Assumes the fragment is attached, because getActivity is dereferenced.
            View view = pages[position].inflate(getActivity(), getActivity().getLayoutInflater(), container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * The keyboard tab focuses the text, opens the keyboard and resumes detection, while the font
     * tabs clear focus and close the keyboard. Only the fonts tab stops the detector. Unknown ids
     * do nothing.
     */
    private void updateToolsPage(int id) {
        switch (id) {
            case R.id.text_tool_keyboard:
                delegate.requestTextFocus();
                delegate.showKeyboard(null);
                if (keyboardDetector != null)
                    keyboardDetector.startObserving();
                toolsContainer.setCurrentItem(0);
                break;
            case R.id.text_tool_fonts:
                delegate.clearTextFocus();
                delegate.hideKeyboard(null);
                if (keyboardDetector != null)
                    keyboardDetector.stopObserving();
                toolsContainer.setCurrentItem(1);
                break;
            case R.id.text_tool_font_settings:
                delegate.clearTextFocus();
                delegate.hideKeyboard(null);
                toolsContainer.setCurrentItem(2);
                break;
        }
    }

}
