package com.hp.mss.droidcardsapp.multitouch;

import android.view.MotionEvent;

/** Touch events for the photo-hole tests: one finger per (x, y) pair, ids 0, 1, ... */
public final class Touch {

    public static MotionEvent event(long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** ACTION_POINTER_DOWN or _UP of the finger at index. */
    public static int pointer(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
}
