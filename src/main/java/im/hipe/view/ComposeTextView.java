/*
 * Auto-resizing text view that the user can drag, rotate and pinch-scale through
 * ContentGestureDetector callbacks. A gesture is accepted only if its event falls inside the box
 * around the laid-out text; after that, mIsInMotion keeps later events applying even outside the
 * box until endMotion clears it. Taps reach the click listener through onSingleTapConfirmed.
 * getTextX and getTextY report the text position as the translation plus, for Y, the vertical
 * gravity offset, and setTextX and setTextY invert that.
 */
package im.hipe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import im.hipe.R;
import im.hipe.view.gestureDetectors.ContentGestureDetector;

import org.jetbrains.annotations.NotNull;

public class ComposeTextView extends HipeAutoResizeTextView
        implements ContentGestureDetector.GestureListener, TouchChecker {

    private static final String TAG = "hipe.ComposeTextView";
    private static final boolean DEBUG = false;

    private ContentGestureDetector mGestureDetector;
    private View.OnClickListener mOnClickListener;

    private PointF mTouchPoint;
    private Path mTouchPath;
    private Paint mDebugPaint;

    /**
     * Set once a gesture is accepted so it keeps acting when the finger leaves the text box;
     * cleared only by endMotion.
     */
    private boolean mIsInMotion = false;
    /**
     * Accumulated pinch scale, kept between 0.1 and 5.
     */
    private float mScaleFactor;

    public ComposeTextView(Context context) {
        super(context);
        init(null);
    }

    public ComposeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ComposeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * isResizable defaults to true. Without a context no gesture detector is created, and only a
     * warning is logged.
     */
    private void init(AttributeSet attrs) {
        mTouchPath = new Path();
        if (attrs != null) {
            TypedArray typedArray =
                    getResources().obtainAttributes(attrs, R.styleable.ComposeTextView);
            mEnableAutoResize = typedArray.getBoolean(R.styleable.ComposeTextView_isResizable, true);
            typedArray.recycle();
        }
        if (getContext() == null) {
            Log.w(TAG, "View doesn't work properly without context .");
        } else {
            mGestureDetector = new ContentGestureDetector(getContext(), this);
        }
    }

    @Override
    public boolean checkTouchEvent(@NotNull MotionEvent event) {
        boolean result = false;
        if (!TextUtils.isEmpty(getText())) {
            // Builds a layout at the measured width first when none exists, so the box has
            // dimensions.
            if (mLayout == null) {
                makeNewLayout(getMeasuredWidth());
            }
            int voffsetText = 0;
            if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
                voffsetText = getVerticalOffset(false);
            }
            int width = mLayout.getWidth();
            int height = mLayout.getHeight();
            mTouchPath.rewind();
            mTouchPath.moveTo(getMeasuredWidth() / 2 - width / 2 - getPaddingLeft(), -getPaddingTop() + voffsetText);
            mTouchPath.lineTo(getMeasuredWidth() / 2 + width / 2 + getPaddingRight(), -getPaddingTop() + voffsetText);
            mTouchPath.lineTo(getMeasuredWidth() / 2 + width / 2 + getPaddingRight(), getPaddingBottom() + height + voffsetText);
            mTouchPath.lineTo(getMeasuredWidth() / 2 - width / 2 - getPaddingLeft(), getPaddingBottom() + height + voffsetText);

            RectF bounds = new RectF();
            mTouchPath.computeBounds(bounds, false);
            mTouchPoint = new PointF(event.getX(), event.getY());
            result = mTouchPoint.x >= bounds.left
                    && mTouchPoint.x <= bounds.right
                    && mTouchPoint.y >= bounds.top
                    && mTouchPoint.y <= bounds.bottom;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        if (isEnabled()) {
            // Disabled views feed nothing to the detector; the event is always reported as not
            // consumed.
            mGestureDetector.onTouch(event);
        }
        return false;
    }

    @Override
    public float getTextX() {
        return getTranslationX();
    }

    @Override
    public float getTextY() {
        // Adding the vertical offset gives the text's top rather than the view's. Example:
        // translation 50 and offset 20 give 70, and setTextY(70) restores translation 50.
        return getTranslationY() + getVerticalOffset(false);
    }

    public void setTextX(float x) {
        setTranslationX(x);
    }

    public void setTextY(float y) {
        // getVerticalOffset reads the layout, so one is built before it is used.
        if (mLayout == null) {
            mLayout = makeNewLayout(getMeasuredWidth());
        }
        setTranslationY(y - getVerticalOffset(false));
    }

    @Override
    public boolean onScale(ContentGestureDetector detector) {
        boolean result = true;
        // The same acceptance rule applies in onRotate and onMove.
        if (mIsInMotion || checkTouchEvent(detector.getMotionEvent())) {
            mIsInMotion = true;
            // Example: a 20px text with a detector factor of 1.1 raises both the maximum size and
            // the size to about 22px; requestLayout then measures it again.
            setMaxTextSize(getTextSize() * detector.getScaleFactor());
            setTextSize(getTextSize() * detector.getScaleFactor());
            requestLayout();
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onRotate(ContentGestureDetector detector) {
        boolean result = true;
        if (mIsInMotion || checkTouchEvent(detector.getMotionEvent())) {
            mIsInMotion = true;
            float deltaRotation = detector.getRotationDegreesDelta();
            // Subtracting the delta turns the view against the sign the detector reports.
            setRotation(getRotation() - deltaRotation);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onMove(ContentGestureDetector detector) {
        boolean result = true;
        if (mIsInMotion || checkTouchEvent(detector.getMotionEvent())) {
            mIsInMotion = true;
            float dx = detector.getDx();
            float dy = detector.getDy();
            // Drag deltas add to the current translation, so position accumulates across events.
            setTranslationX(getTranslationX() + dx);
            setTranslationY(getTranslationY() + dy);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
    }

    @Override
    public void endMotion() {
        // The next gesture must start inside the text box again.
        mIsInMotion = false;
    }

    @Override
    public void resizeText(int width, int height) {
        if (mEnableAutoResize) {
            super.resizeText(width, height);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        // Kept here because taps arrive through the gesture detector, and onSingleTapConfirmed
        // calls this listener.
        mOnClickListener = l;
    }
}
