package im.hipe.view.gestureDetectors;

import android.content.Context;
import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Two-finger rotation. The angle is that of the line from the first to the second pointer; each
 * move reports how far it turned since the last move the listener accepted.
 */
public class RotateGestureDetector {

    private static final String TAG = "hipe.RotateGestureDetector";

    public interface OnRotateGestureListener {
        /**
         * Called on every move while two fingers are down. Returning false keeps the previous
         * angle, so the next delta includes this one (like ScaleGestureDetector's onScale).
         */
        public boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener mListener;

    private boolean mInProgress;
    /**
     * Angle of the pointer line, in degrees, at the last accepted move.
     */
    private float mPrevAngle;
    private float mDelta;

    /**
     * The context is not needed for the angle; it is taken so the detector is built like the
     * platform's detectors.
     */
    public RotateGestureDetector(@NotNull Context context, @NotNull OnRotateGestureListener listener) {
        mListener = listener;
    }

    /**
     * @return true when the event moved a rotation on to the listener
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    // A new finger changes the line, so the angle starts again from here.
                    mPrevAngle = angle(event, -1);
                    mDelta = 0;
                    mInProgress = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() > 2) {
                    // Two fingers stay down: the line is now between them.
                    mPrevAngle = angle(event, event.getActionIndex());
                    mDelta = 0;
                } else {
                    mInProgress = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    final float angle = angle(event, -1);
                    mDelta = normalize(mPrevAngle - angle);
                    if (mListener.onRotate(this)) {
                        mPrevAngle = angle;
                    }
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                mDelta = 0;
                break;
        }
        return handled;
    }

    /**
     * True from the second finger going down until fewer than two are left.
     */
    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Previous angle minus the current one, in degrees within (-180, 180]. Screen y grows
     * downwards, so a clockwise turn of the fingers gives a negative delta.
     */
    public float getRotationDegreesDelta() {
        return mDelta;
    }

    /**
     * Angle of the line between the first two pointers other than {@code skipIndex}.
     */
    private static float angle(MotionEvent event, int skipIndex) {
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        final float dx = event.getX(second) - event.getX(first);
        final float dy = event.getY(second) - event.getY(first);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Folds a difference of two atan2 angles into (-180, 180], so crossing the ±180 line is not
     * seen as a full turn.
     */
    private static float normalize(float degrees) {
        while (degrees > 180f) {
            degrees -= 360f;
        }
        while (degrees <= -180f) {
            degrees += 360f;
        }
        return degrees;
    }
}
