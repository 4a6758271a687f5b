/*
 * Callback that receives the index of the newly selected filter.
 */
package com.hp.mss.droidcardsapp.view;

public interface ImageFilterChangeListener {
    void onFilterChanged(int index);
}
