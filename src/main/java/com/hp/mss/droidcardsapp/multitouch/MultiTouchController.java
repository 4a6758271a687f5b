package com.hp.mss.droidcardsapp.multitouch;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

/**
 * Turns a stream of touch events into drag, pinch-scale, rotate and double-tap gestures on one
 * object of a {@link MultiTouchObjectCanvas}.
 * <p>
 * One finger drags the object under it. Two fingers scale it by the change of their distance
 * and rotate it by the change of their angle, while the object's position follows their
 * midpoint. With more than two fingers only the first two are used. Whenever the number of
 * fingers changes, the gesture is re-anchored on the object's current pose, so it does not jump.
 */
public class MultiTouchController<T> {

    /** Longest time in ms from a tap's ACTION_UP to the next ACTION_DOWN for a double tap. */
    private static final long DOUBLE_TAP_TIMEOUT = 300;
    /** Largest distance in px between a tap's ACTION_UP and the next ACTION_DOWN for a double tap. */
    private static final float DOUBLE_TAP_SLOP = 40;
    /** Two fingers closer than this (px) at the start of a pinch do not scale or rotate. */
    private static final float MIN_SPAN = 1;

    private final MultiTouchObjectCanvas<T> canvas;
    private final PointInfo touch = new PointInfo();

    // The object being moved, or null when no gesture is in progress.
    private T selected;

    // Gesture anchor: the pose and finger geometry when the finger count last changed.
    private final PositionAndScale startPose = new PositionAndScale();
    private final PositionAndScale newPose = new PositionAndScale();
    private int startCount;
    private float startX, startY, startSpan, startAngle;

    // A gesture is a tap while it stays one finger near where it went down. The last tap, which a
    // quick second tap near it turns into a double tap.
    private boolean tapPossible;
    private float downX, downY;
    private boolean tapPending;
    private long lastUpTime;
    private float lastUpX, lastUpY;
    private boolean doubleTapped;

    public MultiTouchController(@NonNull MultiTouchObjectCanvas<T> canvas) {
        this.canvas = canvas;
    }

    /**
     * Handles one touch event. Returns true while a gesture on an object is in progress, so the
     * view keeps receiving the event stream; false for a down that hits no object.
     */
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touch.set(event);
            canvas.setSingleTouch(true);
            selected = canvas.getDraggableObjectAtPoint(touch);
            canvas.selectObject(selected, touch);
            if (selected == null) {
                tapPending = false;
                return false;
            }
            doubleTapped = tapPending && event.getEventTime() - lastUpTime <= DOUBLE_TAP_TIMEOUT
                    && isNear(touch.getX(), touch.getY(), lastUpX, lastUpY);
            if (doubleTapped)
                canvas.respondToDoubleTap(selected);
            tapPossible = true;
            downX = touch.getX();
            downY = touch.getY();
            anchor();
            return true;
        }
        if (selected == null)
            return false;

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_MOVE:
                touch.set(event);
                tapPossible &= touch.getNumTouchPoints() == 1 && isNear(touch.getX(), touch.getY(), downX, downY);
                if (touch.getNumTouchPoints() != startCount) {
                    canvas.setSingleTouch(touch.getNumTouchPoints() == 1);
                    canvas.selectObject(selected, touch);
                    anchor();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    move();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touch.set(event);
                T released = selected;
                selected = null;
                startCount = 0;
                canvas.setSingleTouch(false);
                canvas.setPositionAndScaleValid(released);
                canvas.selectObject(null, touch);
                // A tap that completed a double tap does not start another one.
                tapPending = action == MotionEvent.ACTION_UP && tapPossible && !doubleTapped;
                lastUpTime = event.getEventTime();
                lastUpX = touch.getX();
                lastUpY = touch.getY();
                return true;
            default:
                return true;
        }
    }

    /** Restarts the gesture from the selected object's current pose and the current fingers. */
    private void anchor() {
        canvas.getPositionAndScale(selected, startPose);
        startCount = touch.getNumTouchPoints();
        startX = focusX(touch);
        startY = focusY(touch);
        startSpan = span(touch);
        startAngle = fingerAngle(touch);
    }

    /** Applies the movement since the anchor to the start pose and passes it to the canvas. */
    private void move() {
        float factor = 1, turn = 0;
        if (startCount >= 2 && startSpan >= MIN_SPAN) {
            factor = span(touch) / startSpan;
            turn = normalize(fingerAngle(touch) - startAngle);
        }
        PositionAndScale p = startPose;
        newPose.set(p.xOff + focusX(touch) - startX, p.yOff + focusY(touch) - startY,
                p.updateScale, p.updateScale ? p.scale * factor : p.scale,
                p.updateScaleXY,
                p.updateScaleXY ? p.scaleX * factor : p.scaleX,
                p.updateScaleXY ? p.scaleY * factor : p.scaleY,
                p.updateAngle, p.updateAngle ? p.angle + turn : p.angle);
        canvas.setPositionAndScale(selected, newPose, touch);
    }

    private static boolean isNear(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0;
        return dx * dx + dy * dy <= DOUBLE_TAP_SLOP * DOUBLE_TAP_SLOP;
    }

    // With two or more fingers the gesture follows the midpoint of the first two, else the finger.
    private static float focusX(PointInfo p) {
        return p.numPoints >= 2 ? (p.xs[0] + p.xs[1]) / 2 : p.xs[0];
    }

    private static float focusY(PointInfo p) {
        return p.numPoints >= 2 ? (p.ys[0] + p.ys[1]) / 2 : p.ys[0];
    }

    private static float span(PointInfo p) {
        return p.numPoints >= 2 ? (float) Math.hypot(p.xs[1] - p.xs[0], p.ys[1] - p.ys[0]) : 0;
    }

    private static float fingerAngle(PointInfo p) {
        return p.numPoints >= 2 ? (float) Math.atan2(p.ys[1] - p.ys[0], p.xs[1] - p.xs[0]) : 0;
    }

    /** Brings an angle change into (-PI, PI], so crossing the atan2 branch cut does not spin. */
    private static float normalize(float a) {
        while (a > Math.PI)
            a -= 2 * Math.PI;
        while (a <= -Math.PI)
            a += 2 * Math.PI;
        return a;
    }

    /** The view whose objects the controller moves. */
    public interface MultiTouchObjectCanvas<T> {

        /** Returns the object under the (first) touch point, or null if there is none. */
        @Nullable
        T getDraggableObjectAtPoint(@NonNull PointInfo touchPoint);

        /** Called with the object when a gesture starts or changes fingers, and null when it ends. */
        void selectObject(@Nullable T obj, @NonNull PointInfo touchPoint);

        /** Writes the object's current pose into objPosAndScaleOut. */
        void getPositionAndScale(@NonNull T obj, @NonNull PositionAndScale objPosAndScaleOut);

        /** Moves the object to the new pose; returns false if the pose was refused. */
        boolean setPositionAndScale(@NonNull T obj, @NonNull PositionAndScale newObjPosAndScale,
                @NonNull PointInfo touchPoint);

        /** Tells whether exactly one finger is down. */
        void setSingleTouch(boolean singleTouch);

        /** Called when the last finger lifts, so the object can be brought to a valid pose. */
        void setPositionAndScaleValid(@NonNull T obj);

        /** Called on a double tap on the object. */
        void respondToDoubleTap(@NonNull T obj);
    }

    /**
     * The fingers down after a touch event: up to {@link #MAX_POINTS} positions and pressures.
     * After the last finger lifts, isDown() is false, the count is 0 and getX()/getY() still give
     * where it lifted.
     */
    public static class PointInfo {

        private static final int MAX_POINTS = 10;

        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];
        private final float[] pressures = new float[MAX_POINTS];
        private int numPoints;
        private boolean down;

        public void set(@NonNull PointInfo other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
            numPoints = other.numPoints;
            down = other.down;
        }

        /** Reads the event's pointers, leaving out the one an ACTION_POINTER_UP lifts. */
        private void set(MotionEvent event) {
            int action = event.getActionMasked();
            int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            int n = 0;
            for (int i = 0; i < event.getPointerCount() && n < MAX_POINTS; i++) {
                if (i == lifted)
                    continue;
                xs[n] = event.getX(i);
                ys[n] = event.getY(i);
                pressures[n] = event.getPressure(i);
                n++;
            }
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            numPoints = down ? n : 0;
        }

        public boolean isDown() {
            return down;
        }

        /** The x of each finger; only the first getNumTouchPoints() entries are current. */
        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getNumTouchPoints() {
            return numPoints;
        }

        /** The first finger's x. */
        public float getX() {
            return xs[0];
        }

        public float getY() {
            return ys[0];
        }
    }

    /**
     * An object's pose: center offset, uniform scale, separate x/y scales and angle in radians.
     * The update flags say which of the scale, the x/y scales and the angle a gesture may change.
     */
    public static class PositionAndScale {

        private float xOff, yOff, scale = 1, scaleX = 1, scaleY = 1, angle;
        private boolean updateScale = true, updateScaleXY, updateAngle = true;

        public void set(float xOff, float yOff, boolean updateScale, float scale,
                boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }
}
