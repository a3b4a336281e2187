package com.ralsato.ghostlens.widget.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports, on each move, how far it turned
 * since the last move, in degrees. A counter-clockwise turn on screen is positive: the screen's
 * y axis points down, so that is the old angle less the new one.
 */
public class RotationGestureDetector {

    private final RotationListener listener;
    private boolean active = false;
    private float lastAngle;
    private float rotation;

    public RotationGestureDetector(Context context, RotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starts only when the second finger lands; later fingers leave the start angle as
                // it is.
                if (event.getPointerCount() == 2) {
                    lastAngle = angle(event);
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Keeps following with more than two fingers down, but only pointers 0 and 1 are
                // measured.
                if (active && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    // The turn is taken the short way round, e.g. from 170 to -170 is 20 degrees.
                    rotation = lastAngle - angle;
                    if (rotation > 180f) {
                        rotation -= 360f;
                    } else if (rotation < -180f) {
                        rotation += 360f;
                    }
                    // Each report is the step since the last move, not the total since the gesture
                    // began.
                    lastAngle = angle;
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger going up, so 2 means one finger stays and
                // the turn ends.
                if (event.getPointerCount() == 2) {
                    active = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
        // Every event is consumed, whatever its action.
        return true;
    }

    private static float angle(MotionEvent event) {
        // Angle of the line from pointer 0 to pointer 1, from -180 to 180 degrees.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * The turn of the last move, in degrees, counter-clockwise on screen positive.
     */
    public float getRotation() {
        return rotation;
    }

    public abstract static class RotationListener {
        public abstract boolean onRotate(RotationGestureDetector detector);
    }
}
