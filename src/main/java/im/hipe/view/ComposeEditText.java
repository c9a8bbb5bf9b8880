/*
 * Text editor that forwards every touch to an external gesture detector but lets the normal
 * editing behaviour see a touch only when it lands inside the box drawn around the laid-out text.
 * Inside that box, move events are counted rather than passed on. setGestureDetector must be
 * called before the first touch, because onTouchEvent calls the detector without a null check.
 */
package im.hipe.view;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

public class ComposeEditText extends HipeEditText {

    /**
     * Number of ACTION_MOVE events inside the text box since the last DOWN or UP.
     */
    private int mMoveEventCount = 0;

    private Path mTouchPath;
    private PointF mTouchPoint;

    private GestureDetector mGestureDetector;

    public ComposeEditText(Context context) {
        super(context);
        mTouchPath = new Path();
    }

    public ComposeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchPath = new Path();
    }

    public ComposeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchPath = new Path();
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees all events, including those outside the text box.
        boolean result = mGestureDetector.onTouchEvent(event);
        if (checkTouchEvent(event)) {
            int action = event.getAction();
            // Resetting on UP before the check below means an UP inside the box always reaches the
            // editor. Other actions, such as pointer changes, reach it only while fewer than 2
            // moves have been counted.
            if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP){
                mMoveEventCount = 0;
            }
            // Move events are only counted; other events reach the EditText while few moves happened
            if(action != MotionEvent.ACTION_MOVE && mMoveEventCount < 2) {
                result |= super.onTouchEvent(event);
            } else if(action == MotionEvent.ACTION_MOVE){
                mMoveEventCount++;
            }
        }
        return result;
    }

    /**
     * Returns false for empty text or before a layout exists. Otherwise the box is centred
     * horizontally and spans the layout size plus padding. Example: measured width 400, layout
     * width 200 and side paddings of 10 give an x range from 90 to 310.
     */
    public boolean checkTouchEvent(@NotNull MotionEvent event) {
        boolean result = false;
        if (!TextUtils.isEmpty(getText()) && getLayout() != null) {
            int voffsetText = 0;
            // Only non-top gravity shifts the text down, so only then is the offset needed.
            if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
                voffsetText = getVerticalOffset(false);
            }
            Layout l = getLayout();
            int width = l.getWidth();
            int height = l.getHeight();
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

    /**
     * Bottom gravity pushes the text down by the spare box height; any other non-top gravity
     * splits it in half. Example: box 300 and text 100 give 200 for BOTTOM and 100 otherwise. Text
     * at least as tall as the box gives 0. When gravity is not TOP, a layout must already exist.
     */
    protected int getVerticalOffset(boolean forceNormal) {
        int voffset = 0;
        final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

        Layout l = getLayout();
        if (gravity != Gravity.TOP) {
            int boxht = getBoxHeight(l);
            int textht = l.getHeight();

            if (textht < boxht) {
                if (gravity == Gravity.BOTTOM)
                    voffset = boxht - textht;
                else
                    voffset = (boxht - textht) >> 1;
            }
        }
        return voffset;
    }

    private int getBoxHeight(Layout l) {
        // The box is the measured height less the extended top and bottom padding.
        int padding = getExtendedPaddingTop() + getExtendedPaddingBottom();
        return getMeasuredHeight() - padding;
    }
}
