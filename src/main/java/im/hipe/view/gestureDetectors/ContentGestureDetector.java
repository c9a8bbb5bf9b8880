/*
 * Turns raw touch events into scale, rotate, drag and tap callbacks on a GestureListener. Every
 * event first goes to a rotation detector and a ScaleGestureDetector, whose callbacks are
 * forwarded through the inner listeners. The detector itself then tracks one active pointer in raw
 * screen coordinates to produce drag deltas. Listeners read the current values back from the
 * detector during a callback through getDx, getDy, getScaleFactor, getRotationDegreesDelta and
 * getMotionEvent. A tap is reported on release only if the finger stayed within the touch slop and
 * no second finger touched down.
 */
package im.hipe.view.gestureDetectors;

import android.content.Context;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import org.jetbrains.annotations.NotNull;

public class ContentGestureDetector {

    private static final String TAG = "hipe.ContentGestureDetector";

    /**
     * Callbacks receive the detector itself instead of values, so the listener must query the
     * getters while it is being called.
     */
    public interface GestureListener {

        public boolean onScale(ContentGestureDetector detector);

        public boolean onRotate(ContentGestureDetector detector);

        public boolean onMove(ContentGestureDetector detector);

        void onSingleTapConfirmed(MotionEvent motionEvent);

        public void endMotion();
    }

    /**
     * SimpleGestureListener is a non-static inner class, so it needs an enclosing detector
     * instance; it returns false from every boolean callback and ignores the rest.
     */
    public class SimpleGestureListener implements GestureListener {
        @Override
        public boolean onScale(ContentGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotate(ContentGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMove(ContentGestureDetector detector) {
            return false;
        }

        @Override
        public void onSingleTapConfirmed(MotionEvent motionEvent) {

        }

        @Override
        public void endMotion() {

        }
    }

    private GestureListener mGestureListener;

    // The 'active pointer' is the one currently moving our object.
    private int mActivePointerId;

    /**
     * Stored squared so it can be compared with a squared distance without a square root.
     */
    private int mTouchSlopSquare;
    /**
     * True from a first-finger down until the finger moves past the slop, a second finger touches
     * down, or the gesture is cancelled.
     */
    private boolean mAlwaysInTapRegion;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * dx and dy are the delta last handed to onMove. Inside the tap region they are measured from
     * the down point, and after that from the last point.
     */
    private float dx, dy;

    private float mLastTouchX, mLastTouchY;
    private float mDownTouchX, mDownTouchY;
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;

    private MotionEvent mEvent;

    /**
     * Set after any pointer lifts so that the next move only resyncs the last position instead of
     * producing a jump between fingers.
     */
    private boolean mSkipNextMove;

    public ContentGestureDetector(@NotNull Context context, @NotNull GestureListener gestureListener) {
        mActivePointerId = INVALID_POINTER_ID;
        mSkipNextMove = false;
        mGestureListener = gestureListener;

        mRotateDetector = new RotateGestureDetector(context, new RotateListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale is off so a double-tap-and-drag is not read as a scale gesture.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(mScaleDetector, false);

        //Create a view configuration containing information about standard sizes and distances used in touch gesture recognition.
        // By passing this value to your application - have to allways use this value
        // so that it get consistent with what the platform defaults are when the user updates to a new verison.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final int touchSlop = configuration.getScaledTouchSlop();
        // For example, a slop of 8 px gives a threshold of 64.
        mTouchSlopSquare = touchSlop * touchSlop;
    }

    /**
     * @param event mEvent
     * @return always true
     */
    public boolean onTouch(MotionEvent event) {

        // Kept so listeners can read the event that triggered their callback through
        // getMotionEvent.
        mEvent = event;
        final int action = event.getAction();
        boolean handled = false;

        // Both detectors see every event before the switch, so their isInProgress checks under
        // ACTION_MOVE already reflect this event.
        handled |= mRotateDetector.onTouchEvent(event);
        handled |= mScaleDetector.onTouchEvent(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // get event pointer position
                final float x = event.getRawX();
                final float y = event.getRawY();
                mDownTouchX = mLastTouchX = x;
                mDownTouchY = mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = event.getPointerId(0);
                mAlwaysInTapRegion = true;

                break;
            }
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                // A tap is reported only if no move, cancel or second finger has cleared the tap
                // region since the down.
                if (mAlwaysInTapRegion) {
                    mGestureListener.onSingleTapConfirmed(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                mAlwaysInTapRegion = false;
                break;


            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the lifted pointer is packed into the action bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                // The position is reset only when the active pointer lifts, and the new pointer is
                // taken from index 1 or 0, whichever is not the lifted one.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // Raw, as elsewhere: the new pointer's position plus the event's raw offset.
                    mDownTouchX = mLastTouchX = event.getX(newPointerIndex) + event.getRawX() - event.getX();
                    mDownTouchY = mLastTouchY = event.getY(newPointerIndex) + event.getRawY() - event.getY();
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }

                // Skipping the next move applies whichever pointer lifted, since the remaining
                // pointer's raw position can differ from the last one tracked.
                mSkipNextMove = true;

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // getRawX and getRawY report the first pointer, so the tracking restarts from that
                // pointer's position.
                final float x = event.getRawX();
                final float y = event.getRawY();
                mDownTouchX = mLastTouchX = x;
                mDownTouchY = mLastTouchY = y;

                // We have a new multi-finger event
                //  cancel any tap that should still be happening
                mAlwaysInTapRegion = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                final float x = event.getRawX();
                final float y = event.getRawY();

                // While still in the tap region, the delta is measured from the down point. Once
                // it passes the slop, the first move is sent with that whole delta, unless a scale
                // or rotation is in progress.
                if (mAlwaysInTapRegion) {
                    dx = (x - mDownTouchX);
                    dy = (y - mDownTouchY);
                    final float distance = ((dx * dx) + (dy * dy));
                    if (distance > mTouchSlopSquare) {
                        mAlwaysInTapRegion = false;

                        if (!mScaleDetector.isInProgress() && !mRotateDetector.isInProgress()) {
                            handled |= mGestureListener.onMove(this);

                            // For example, a last point of 100 and a new x of 105.7 give dx 5.7,
                            // and the last point becomes 105.0, so the leftover 0.7 is added to
                            // the next delta.
                            mLastTouchX = x - (dx - (int) dx);
                            mLastTouchY = y - (dy - (int) dy);
                        }
                    }
                } else if (mScaleDetector.isInProgress() || mRotateDetector.isInProgress() || mSkipNextMove) {
                    // During a scale or rotation, or right after a pointer lifts, the position is
                    // only resynced so that dragging resumes later without a jump.
                    mSkipNextMove = false;
                    mLastTouchX = x;
                    mLastTouchY = y;
                    break;
                } else {
                    dx = (x - mLastTouchX);
                    dy = (y - mLastTouchY);

                    handled |= mGestureListener.onMove(this);

                    // carry the fractional part of the shift over to the next move
                    mLastTouchX = x - (dx - (int) dx);
                    mLastTouchY = y - (dy - (int) dy);
                }

                break;
            }
        }

        // Returns true even when no detector or callback handled the event, so the caller keeps
        // receiving the rest of the gesture.
        return true;
    }

    public MotionEvent getMotionEvent() {
        return mEvent;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }

    /**
     * Delegates to the rotation detector, so it is meaningful while onRotate is running.
     */
    public float getRotationDegreesDelta() {
        return mRotateDetector.getRotationDegreesDelta();
    }

    /**
     * Delegates to the ScaleGestureDetector, so it is meaningful while onScale is running.
     */
    public float getScaleFactor() {
        return mScaleDetector.getScaleFactor();
    }


    /**
     * Forwards the result of the outer listener. When onScale returns false, ScaleGestureDetector
     * keeps measuring from the previous span, so the reported factor accumulates.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mGestureListener.onScale(ContentGestureDetector.this);
        }
    }

    /**
     * Forwards rotation callbacks to the outer listener, passing the outer detector so the
     * listener can read getRotationDegreesDelta.
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return mGestureListener.onRotate(ContentGestureDetector.this);
        }
    }
}
