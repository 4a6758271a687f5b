/*
 * Detects a tap from raw touch events without consuming them. A press records the first pointer's
 * position, and a move farther than a set squared distance cancels the tap. A release with the tap
 * still pending calls the subclass's onClick. Because onTouch returns false, the view's own touch
 * handling still runs.
 */
package com.hp.mss.droidcardsapp.clicklistener;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class SingleClickListener implements View.OnTouchListener {
    private static final String TAG = "SingleTouchListener";
    /**
     * Compared with the squared distance, so the limit is 20 pixels: a move of 12 by 16 gives 144
     * + 256 = 400, which is not greater, so the tap survives.
     */
    private static final int MOVE_POINTER_DELTA = 400;
    private volatile boolean startClick = false;
    private final MotionEvent.PointerCoords startCoords = new MotionEvent.PointerCoords();
    private final MotionEvent.PointerCoords endCoords = new MotionEvent.PointerCoords();

    public abstract void onClick(View view);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Arms the tap; only a release while still armed counts as a click.
                startClick = true;
                if (event.getPointerCount() > 0)
                    event.getPointerCoords(0, startCoords);
                else
                    startCoords.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 0) {
                    event.getPointerCoords(0, endCoords);
                    float deltaX = endCoords.x - startCoords.x;
                    float deltaY = endCoords.y - startCoords.y;
                    // Comparing squares avoids a square root; once disarmed, moving back near the
                    // start does not re-arm.
                    if (deltaX * deltaX + deltaY * deltaY > MOVE_POINTER_DELTA)
                        startClick = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (startClick) {
                    onClick(v);
                }
                // Disarms after every release so the next gesture starts fresh.
                startClick = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            // getAction is not masked, so second-pointer presses carry index bits and land here
            // along with cancel, disarming the tap.
            default:
                startClick = false;
                break;
        }
        Log.d(TAG, "onTouch: " + event.getAction());

        // we return false to allow the event to pass to our listeners
        // we are simply spying and do not need to handle the event
        return false;
    }

}
