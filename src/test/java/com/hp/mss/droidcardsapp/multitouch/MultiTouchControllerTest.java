package com.hp.mss.droidcardsapp.multitouch;

import static android.view.MotionEvent.*;
import static com.hp.mss.droidcardsapp.multitouch.Touch.event;
import static com.hp.mss.droidcardsapp.multitouch.Touch.pointer;
import static org.junit.Assert.*;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.multitouch.MultiTouchController.PointInfo;
import com.hp.mss.droidcardsapp.multitouch.MultiTouchController.PositionAndScale;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MultiTouchControllerTest {
    private final PositionAndScale pose = new PositionAndScale();
    private String calls = "";

    /** One object, "photo", under every touch left of x = 500; the calls are written down. */
    private final MultiTouchController<String> controller = new MultiTouchController<>(
            new MultiTouchController.MultiTouchObjectCanvas<String>() {
        public String getDraggableObjectAtPoint(PointInfo p) {
            return p.getX() < 500 ? "photo" : null;
        }

        public void selectObject(String obj, PointInfo p) {
        }

        public void getPositionAndScale(String obj, PositionAndScale out) {
            out.set(pose.getXOff(), pose.getYOff(), true, pose.getScale(), false, 1, 1, true, pose.getAngle());
        }

        public boolean setPositionAndScale(String obj, PositionAndScale p, PointInfo t) {
            pose.set(p.getXOff(), p.getYOff(), true, p.getScale(), false, 1, 1, true, p.getAngle());
            return true;
        }

        public void setSingleTouch(boolean single) {
            calls += single ? "1" : "0";
        }

        public void setPositionAndScaleValid(String obj) {
            calls += "V";
        }

        public void respondToDoubleTap(String obj) {
            calls += "D";
        }
    });

    @Test
    public void dragPinchRotateAndDoubleTap() {
        pose.set(100, 100, true, 1, false, 1, 1, true, 0);
        assertFalse("nothing under the finger", controller.onTouchEvent(event(0, ACTION_DOWN, 600, 100)));

        // One finger moves the object by the finger's movement.
        assertTrue(controller.onTouchEvent(event(1000, ACTION_DOWN, 100, 100)));
        controller.onTouchEvent(event(1010, ACTION_MOVE, 130, 90));
        assertPose(130, 90, 1, 0);
        controller.onTouchEvent(event(1020, ACTION_UP, 130, 90));

        // Twice the fingers' distance doubles the scale, their quarter turn turns it, their
        // midpoint moves it; lifting one finger goes on from there without a jump.
        calls = "";
        controller.onTouchEvent(event(2000, ACTION_DOWN, 100, 100));
        controller.onTouchEvent(event(2010, pointer(ACTION_POINTER_DOWN, 1), 100, 100, 200, 100));
        controller.onTouchEvent(event(2020, ACTION_MOVE, 100, 100, 100, 300));
        assertPose(80, 190, 2, Math.PI / 2);
        controller.onTouchEvent(event(2030, pointer(ACTION_POINTER_UP, 1), 100, 100, 100, 300));
        controller.onTouchEvent(event(2040, ACTION_MOVE, 110, 100));
        assertPose(90, 190, 2, Math.PI / 2);
        controller.onTouchEvent(event(2050, ACTION_UP, 110, 100));
        assertEquals("single, two, single again, none, then valid", "1010V", calls);

        // Turning across the left-pointing direction is a small turn, not nearly a full one.
        controller.onTouchEvent(event(3000, ACTION_DOWN, 100, 100));
        controller.onTouchEvent(event(3010, pointer(ACTION_POINTER_DOWN, 1), 100, 100, 0, 101));
        controller.onTouchEvent(event(3020, ACTION_MOVE, 100, 100, 0, 99));
        assertPose(90, 189, 2, Math.PI / 2 + 0.02);
        controller.onTouchEvent(event(3030, ACTION_UP, 100, 100));

        // The end of a pinch is no tap, so a quick touch after it is no double tap.
        calls = "";
        controller.onTouchEvent(event(3100, ACTION_DOWN, 100, 100));
        controller.onTouchEvent(event(3120, ACTION_UP, 100, 100));
        assertEquals("10V", calls);

        // A down within 300 ms and 40 px of a tap's up is a double tap; the tap that made it
        // starts no other, nor do a later or a farther one.
        calls = "";
        long[] times = {4000, 4250, 4320, 4720, 4800};
        float[] xs = {100, 118, 118, 118, 168};
        for (int i = 0; i < times.length; i++) {
            controller.onTouchEvent(event(times[i], ACTION_DOWN, xs[i], xs[i] == 100 ? 100 : 124));
            controller.onTouchEvent(event(times[i] + 20, ACTION_UP, xs[i], xs[i] == 100 ? 100 : 124));
        }
        assertEquals("10V1D0V10V10V10V", calls);
    }

    private void assertPose(float x, float y, float scale, double angle) {
        assertArrayEquals(new float[] {x, y, scale, (float) angle},
                new float[] {pose.getXOff(), pose.getYOff(), pose.getScale(), pose.getAngle()}, 1e-3f);
    }
}
