/*
 * Shows a strip of filter previews in which each page is a ColorFilterView that shows the same
 * source image through one ColorMatrixColorFilter from CardColorFilter, five pages to the width.
 * Dragging does not scroll the strip. Tapping a page moves the selection marker, stores
 * selectedFilterIndex, notifies the single listener and redraws the view with id id_photo_hole.
 * The outer class holds the selected index, and the inner adapter owns the filters, the names, the
 * recycled page views and the source image.
 */
package com.hp.mss.droidcardsapp.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.CardColorFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorFilterPagerView extends ViewPager {

    private ColorFilterPagerViewAdapter adapter;
    /**
     * Shared with the adapter, which uses it to mark the selected page and to choose the filter
     * and name returned by the getters. Nothing checks the range, so it must stay below the number
     * of filters.
     */
    private int selectedFilterIndex = 0;
    private ImageFilterChangeListener imageFilterChangeListener;

    public ColorFilterPagerView (Context context) {
        this(context, null);
    }

    public ColorFilterPagerView (Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ColorFilterPagerViewAdapter();
        setAdapter(adapter);
    }

    /**
     * Stores the index and notifies the listener, but does not change which page shows the
     * selection marker.
     */
    public void setSelectedFilterIndex(int selectedFilterIndex) {
        this.selectedFilterIndex = selectedFilterIndex;
        if (imageFilterChangeListener != null) {
            imageFilterChangeListener.onFilterChanged(selectedFilterIndex);
        }
    }

    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    public void addImageFilterChangeListener(ImageFilterChangeListener listener) {
        imageFilterChangeListener = listener;
    }

    public void setSourceImage(Drawable drawable, int rotation) {
        adapter.setSourceImage(drawable, rotation);
    }

    public ColorMatrixColorFilter getSelectedFilter() {
        return adapter.getSelectedFilter();
    }

    public String getSelectedFilterName() {
        return adapter.getSelectedFilterName();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning false here and in onTouchEvent leaves touches to the page views, so taps reach
        // their click listeners but the pager never handles a drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    private class ColorFilterPagerViewAdapter extends PagerAdapter {

        /**
         * filters and filterNames are parallel lists indexed by page position. getCount comes from
         * filters, so the names array needs at least as many entries.
         */
        final List<ColorMatrixColorFilter> filters;
        final List<String> filterNames;
        /**
         * Holds pages detached by destroyItem; instantiateItem reuses them before it inflates new
         * ones.
         */
        final ArrayList<ColorFilterView> freeViews;
        /**
         * Holds the attached pages keyed by position; used to find the old selection on click and
         * to refresh images in setSourceImage.
         */
        final SparseArray<ColorFilterView> visibleViews ;
        final View.OnClickListener onItemTouched;
        private Drawable sourceImage;
        private int sourceImageRotation;

        ColorFilterPagerViewAdapter() {
            filters = Arrays.asList(CardColorFilter.ARRAY);
            filterNames = Arrays.asList(CardColorFilter.NAMES_ARRAY);
            freeViews = new ArrayList<>();
            visibleViews = new SparseArray<>();

            this.onItemTouched = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorFilterView selectedElement = (ColorFilterView) view;
                    // The old selection is looked up by position. If that page is off screen, it
                    // is not in visibleViews and nothing is unset; when it is shown again,
                    // instantiateItem sets its marker from the stored index.
                    ColorFilterView oldSelectedElement = visibleViews.get(selectedFilterIndex);
                    if (oldSelectedElement != null) {
                        oldSelectedElement.setAsSelected(false);
                    }
                    selectedElement.setAsSelected(true);
                    setSelectedFilterIndex(selectedElement.getIndex());
                    // Finds the view with id id_photo_hole through the root view and asks it to
                    // redraw now that the selection has changed.
                    view.getRootView().findViewById(R.id.id_photo_hole).postInvalidate();
                    notifyDataSetChanged();
                }
            };


        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {

            ColorFilterView colorFilterView;
            if (freeViews.isEmpty()) {
                LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Displays the sample image of the filter
                colorFilterView = (ColorFilterView) inflater.inflate(R.layout.activity_card_edit_effect_item, container, false);
            } else {
                colorFilterView = freeViews.remove(0);
            }

            // Every property is reset because a recycled view still holds its previous page's
            // data. The image is set before the filter, so the old filter is briefly reapplied and
            // then replaced by filters.get(pos). sourceImage must be non-null here, because
            // ColorFilterView copies it.
            colorFilterView.setSourceImage(sourceImage, sourceImageRotation);
            colorFilterView.setIndex(pos);
            colorFilterView.setAsSelected(pos == selectedFilterIndex);
            colorFilterView.setFilter(filters.get(pos));
            colorFilterView.setFilterName(filterNames.get(pos));
            colorFilterView.setOnClickListener(onItemTouched);
            //holding reference to visible views
            visibleViews.put(pos, colorFilterView);
            container.addView(colorFilterView);

            return colorFilterView;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            ColorFilterView pageView = (ColorFilterView)object;
            container.removeView(pageView);
            // Frees the position so it no longer counts as visible, and the view goes back to the
            // pool for the next instantiateItem.
            visibleViews.remove(pos);
            //holding reference to free views
            freeViews.add(pageView);
        }

        @Override
        public int getCount() {
            return filters.size();

        }

        /**
         * Updates only the pages attached now; detached and later pages get the image in
         * instantiateItem.
         */
        void setSourceImage(Drawable sourceImage, int rotation) {
            this.sourceImage = sourceImage;
            this.sourceImageRotation = rotation;

            for (int i = 0; i < visibleViews.size(); i++) {
                final ColorFilterView v = visibleViews.valueAt(i);
                v.setSourceImage(this.sourceImage, rotation);
            }

            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        public ColorMatrixColorFilter getSelectedFilter() {
            return filters.get(selectedFilterIndex);
        }

        public String getSelectedFilterName() {
            return filterNames.get(selectedFilterIndex);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes one fifth of the pager width, so five previews are visible at once.
            return 1.f/5;
        }
    }


}
