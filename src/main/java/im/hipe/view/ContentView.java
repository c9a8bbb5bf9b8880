/*
 * Draws a single Content object centred in this view and rotated about the view centre, sizing
 * itself by one of three scale types (FIT, EDIT, SPECIFIED). In editable mode, touches go through
 * a ContentGestureDetector, but only after checkTouchEvent has found the touch inside the rotated
 * content box. Move and scale gestures then reposition the view by rewriting its RelativeLayout
 * margins, and rotate gestures update the stored angle. Content is released when the view leaves
 * the window and restored when it comes back; the cache callbacks flag the content as in use.
 */
package im.hipe.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.fenteren.imageControl.CacheableContent;
import com.fenteren.imageControl.CacheableView;

import im.hipe.R;
import im.hipe.view.content.CacheableComposeContent;
import im.hipe.view.content.Content;
import im.hipe.view.gestureDetectors.ContentGestureDetector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContentView extends View implements ContentGestureDetector.GestureListener, CacheableView<CacheableComposeContent>, TouchChecker {

    private static final String TAG = "hipe.ContentView";
    private static final boolean DEBUG = false;
    private static final int SCALE_TYPE_EDIT = 1;
    /**
     * Counters shared by every instance, each bumped once per window attach or detach.
     */
    private static int sAttachedCount = 0;
    private static int sDetachedCount = 0;

    private Content mContent;
    /**
     * Holds the content taken off in onDetachedFromWindow so onAttachedToWindow can put it back.
     */
    private Content mDetachedContent;
    /**
     * Last requested position, kept so a deferred layout listener applies the newest value rather
     * than the one captured at registration.
     */
    private int mContentX;
    private int mContentY;
    /**
     * Rotation in degrees, applied about the view centre both when drawing and when hit-testing
     * touches.
     */
    private float mRotate;
    private boolean mIsEditable;
    /**
     * Size of the drawn content after scaling, used by onLayout to centre the content bounds.
     */
    private int mMeasuredContentWidth;
    private int mMeasuredContentHeight;
    private ContentGestureDetector mGestureDetector;
    private Path mTouchPath;
    private Matrix mTouchMatrix;
    private PointF mTouchPoint;
    /**
     * Result of the last checkTouchEvent; in editable mode the gesture detector only sees events
     * while this is true.
     */
    private boolean mCanTouchBeHandled = true;
    private Paint mDebugPaint;
    private boolean mIsTouchHandlingPrevent = false;
    /**
     * Tracks view, window and screen visibility so invalidateView can skip redraws while hidden.
     */
    private boolean mVisible = true;
    private OnClickListener mOnClickListener;
    private ScaleType mScaleType;
    /**
     * Outer size handed to setMeasuredDimension, filled either directly in onMeasure or by
     * measureContent.
     */
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    public ContentView(Context context) {
        this(context, null);
    }

    public ContentView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.ContentViewDefaultStyle);
    }

    public ContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
        mTouchPath = new Path();
        mTouchMatrix = new Matrix();
        mGestureDetector = new ContentGestureDetector(context, this);

        setDrawingCacheEnabled(false);

        Resources.Theme theme = context.getTheme();

        TypedArray a = theme.obtainStyledAttributes(
                attrs,
                R.styleable.ContentView,
                defStyle,
                R.style.ContentViewDefaultStyle
        );

        // After the two checks below, mIsEditable is true exactly when mScaleType is EDIT.
        mIsEditable = a.getBoolean(R.styleable.ContentView_editable, false);
        // The default of 1 resolves to EDIT, because EDIT is the second ScaleType constant; 0
        // gives FIT and 2 gives SPECIFIED, so the enum order must match the attribute's integer
        // values.
        int scaletype = a.getInt(R.styleable.ContentView_contentScaleType, SCALE_TYPE_EDIT);
        mScaleType = ScaleType.values()[scaletype];
        if (mScaleType == ScaleType.EDIT) {
            mIsEditable = true;
        }

        if (mIsEditable) {
            mScaleType = ScaleType.EDIT;
        }

        a.recycle();

        if (mIsEditable) {
            // One-shot listener: after the first layout it freezes the view's current place into
            // explicit RelativeLayout margins plus a fixed width and height, which onMove and
            // onScale later adjust; e.g. in a 1000-wide parent a view spanning 100..400 gets
            // leftMargin 100 and rightMargin 600.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
                    // onMove and onScale cast the layout params to RelativeLayout.LayoutParams, so
                    // any other parent is rejected here at first layout.
                    if (!(getParent() instanceof RelativeLayout)) {
                        throw new IllegalStateException("Parent should be RelativeLayout");
                    }

                    final int measuredWidth = getMeasuredWidth();
                    final int measuredHeight = getMeasuredHeight();
                    final int left = getLeft();
                    final int top = getTop();
                    final int right = getRight();
                    final int bottom = getBottom();

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            measuredWidth,
                            measuredHeight);

                    lp.leftMargin = left;
                    lp.topMargin = top;
                    lp.rightMargin = ((RelativeLayout) getParent()).getMeasuredWidth() - right;
                    lp.bottomMargin = ((RelativeLayout) getParent()).getMeasuredHeight() - bottom;

                    setLayoutParams(lp);

                    requestLayout();
                }
            });
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            // Registered only while the view has no layout params yet; it removes itself on the
            // first global layout.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
                    getLayoutParams();
                }
            });
        }
    }

    /**
     * The old content is detached before the new one is attached, so at most one content treats
     * this view as its host; passing null just clears it, and a layout pass follows because the
     * measured size depends on the content.
     */
    public void setContent(@Nullable Content content) {
        if (mContent != null) {
            detachContent(mContent);
        }

        mContent = content;

        if (content != null) {
            attachContent(content);
        }

        requestLayout();
        invalidate();
    }

    public Content getContent() {
        return mContent;
    }

    private void attachContent(@NotNull Content content) {
        // The view's angle is taken from the content so drawing and hit-testing start from the
        // content's saved rotation.
        mRotate = content.getRotate();
        content.onAttached(this);
    }

    private void detachContent(@NotNull Content content) {
        content.onDetached(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Non-editable path: SPECIFIED takes the spec sizes and then lets measureContent replace
        // them with content size plus padding; the other branch fits the content into the spec.
        if (!mIsEditable && mScaleType != ScaleType.EDIT) {
            if (mScaleType == ScaleType.SPECIFIED) {
                mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);

                if (mContent != null) {
                    measureContent();
                }
            } else {
                mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                ViewGroup.LayoutParams lp = getLayoutParams();

                // A set size in the layout params wins; match_parent keeps the exact spec size.
                if (widthMode == MeasureSpec.EXACTLY && lp.width >= 0) {
                    mMeasuredWidth = lp.width;
                }

                if (heightMode == MeasureSpec.EXACTLY && lp.height >= 0) {
                    mMeasuredHeight = lp.height;
                }

                //Относительный масштаб
                if (mContent != null) {
                    //Размеры контента
                    final int width = mContent.getWidth();
                    final int height = mContent.getHeight();
                    // Fit scale is the smaller of the two ratios so the whole content fits; e.g. a
                    // 200x100 box and 400x100 content give ratios 0.5 and 1, scale 0.5, and
                    // content measured at 200x50. The scale is multiplied onto the content's
                    // current scale.
                    final float s1 = mMeasuredWidth * 1f / width;
                    final float s2 = mMeasuredHeight * 1f / height;
                    final float scale = Math.min(s1, s2);
                    mContent.setScale(mContent.getScale() * scale);
                    mMeasuredContentWidth = (int) (width * scale);
                    mMeasuredContentHeight = (int) (height * scale);
                }

            }
        } else {
            // EDIT mode sizes the view around the content plus padding; with no content it falls
            // back to the suggested minimums.
            if (mContent != null) {
                measureContent();
            } else {
                mMeasuredWidth = getSuggestedMinimumWidth();
                mMeasuredHeight = getSuggestedMinimumHeight();
            }
        }
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
    }

    /**
     * Получить размеры изображения из контента
     */
    private void measureContent() {
        final int width = mContent.getWidth();
        final int height = mContent.getHeight();

        if (mScaleType == ScaleType.EDIT) {
            mMeasuredContentWidth = width;
            mMeasuredContentHeight = height;

            mMeasuredWidth = width + getPaddingLeft() + getPaddingRight();
            mMeasuredHeight = height + getPaddingTop() + getPaddingBottom();
        } else if (mScaleType == ScaleType.SPECIFIED) {
            mMeasuredContentWidth = width;
            mMeasuredContentHeight = height;

            mMeasuredWidth = mMeasuredContentWidth + getPaddingLeft() + getPaddingRight();
            mMeasuredHeight = mMeasuredContentHeight + getPaddingTop() + getPaddingBottom();
        } else {
            mMeasuredWidth = mMeasuredContentWidth + getPaddingLeft() + getPaddingRight();
            mMeasuredHeight = mMeasuredContentHeight + getPaddingTop() + getPaddingBottom();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mContent != null) {
            // Centres the content in the view; e.g. a 300-wide view with 200-wide content gives
            // left 50 and right 250.
            final float left = (getWidth() - mMeasuredContentWidth) / 2f;
            final float top = (getHeight() - mMeasuredContentHeight) / 2f;

            final float right = left + mMeasuredContentWidth;
            final float bottom = top + mMeasuredContentHeight;
            // The content's own RectF is updated in place and handed back through setBounds.
            final RectF contentBounds = mContent.getBounds();
            contentBounds.set(left, top, right, bottom);
            mContent.setBounds(contentBounds);
        }

        // Layout also refreshes the visibility flag, so a view laid out while GONE or INVISIBLE
        // skips redraws.
        mVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mContent != null) {
            canvas.save();

            // The pivot is the view centre, the same pivot checkTouchEvent uses, so the drawn and
            // hit-tested shapes line up.
            final float pivotX = getMeasuredWidth() / 2f;
            final float pivotY = getMeasuredHeight() / 2f;

            canvas.rotate(mRotate, pivotX, pivotY);
            if (mContent != null) {
                mContent.draw(canvas);
            }

            canvas.restore();
        }
    }

    @SuppressLint("NewApi")
    public void invalidateView() {
        if (mVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // A screen turning off counts as not visible, which stops further redraw requests.
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(@NotNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        boolean onTouch = true;
        if (mIsEditable) {
            if (mCanTouchBeHandled && mGestureDetector.onTouch(event)) {
                onTouch = !mIsTouchHandlingPrevent;
            } else {
                onTouch = false;
            }
        } else if (!super.onTouchEvent(event)) {
            onTouch = false;
        } else {
            onTouch = !mIsTouchHandlingPrevent;
        }
        return onTouch;
    }

    @Override
    public boolean checkTouchEvent(@NotNull MotionEvent event) {
        if (mContent != null) {
            final int width = mContent.getWidth();
            final int height = mContent.getHeight();

            mTouchPath.rewind();
            final float pivotX = getMeasuredWidth() / 2;
            final float pivotY = getMeasuredHeight() / 2;

            mTouchPath.moveTo(pivotX - width / 2, pivotY - height / 2);
            mTouchPath.lineTo(width / 2 + pivotX, pivotY - height / 2);
            mTouchPath.lineTo(width / 2 + pivotX, height / 2 + pivotY);
            mTouchPath.lineTo(pivotX - width / 2, height / 2 + pivotY);

            // Сбрасывается при каждом вызове
            mTouchMatrix.reset();
            mTouchMatrix.setRotate(getRotate(), pivotX, pivotY);
            mTouchPath.transform(mTouchMatrix);

            RectF bounds = new RectF();
            mTouchPath.computeBounds(bounds, false);
            mTouchPoint = new PointF(event.getX(), event.getY());

            mCanTouchBeHandled = mTouchPoint.x >= bounds.left
                    && mTouchPoint.x <= bounds.right
                    && mTouchPoint.y >= bounds.top
                    && mTouchPoint.y <= bounds.bottom;
        } else {
            return false;
        }
        return mCanTouchBeHandled;
    }

    @Override
    public boolean onScale(ContentGestureDetector detector) {
        if (mContent == null) {
            return false;
        }

        mContent.setScale(mContent.getScale() * detector.getScaleFactor());

        final int oldWidth = mMeasuredWidth;
        final int oldHeight = mMeasuredHeight;

        measureContent();

        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.leftMargin -= (mMeasuredWidth - oldWidth) / 2f;
        lp.rightMargin -= (mMeasuredWidth - oldWidth) / 2f;
        lp.topMargin -= (mMeasuredHeight - oldHeight) / 2f;
        lp.bottomMargin -= (mMeasuredHeight - oldHeight) / 2f;
        lp.width = mMeasuredWidth;
        lp.height = mMeasuredHeight;
        requestLayout();

        return true;
    }

    @Override
    public boolean onRotate(ContentGestureDetector detector) {
        // The detector's angle delta is subtracted, so the view turns in the direction opposite to
        // the delta's sign; the content is told the new angle so it keeps it.
        mRotate -= detector.getRotationDegreesDelta();

        if (mContent != null) {
            mContent.setRotate(mRotate);
        }

        requestLayout();

        return true;
    }

    @Override
    public boolean onMove(ContentGestureDetector detector) {
        final float dx = detector.getDx();
        final float dy = detector.getDy();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.leftMargin += (int) dx;
        lp.topMargin += (int) dy;
        lp.rightMargin -= (int) dx;
        lp.bottomMargin -= (int) dy;
        requestLayout();

        return true;
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
    }

    @Override
    public void endMotion() {
    }

    public float getRotate() {
        return mRotate;
    }

    public void setRotate(float rotate) {
        mRotate = rotate;
    }

    public int getContentX() {
        // Gives the content's left edge in parent coordinates as left margin plus left padding, or
        // 0 before the view has layout params; setContentXInner does the reverse.
        return getLayoutParams() == null ? 0 : ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin + getPaddingLeft();
    }

    public int getContentY() {
        return getLayoutParams() == null ? 0 : ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin + getPaddingTop();
    }

    /**
     * Without layout params the value is applied after the next layout by a self-removing
     * listener, which reads mContentX so the latest call wins.
     */
    public void setContentX(int x) {
        mContentX = x;

        if (getLayoutParams() == null) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
                    setContentXInner(mContentX);
                }
            });
        } else {
            setContentXInner(x);
        }
    }

    /**
     * Callers reach this only once layout params exist; the params must be MarginLayoutParams
     * because of the cast.
     */
    private void setContentXInner(int x) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (layoutParams == null) {
            throw new IllegalStateException("Illegal state: layout params is null. It should be prevented.");
        }

        layoutParams.leftMargin = x - getPaddingLeft();
    }

    public void setContentY(int y) {
        mContentY = y;

        if (getLayoutParams() == null) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
                    setContentYInner(mContentY);
                }
            });
        } else {
            setContentYInner(y);
        }
    }

    private void setContentYInner(int y) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (layoutParams == null) {
            throw new IllegalStateException("Illegal state: layout params is null. It should be prevented.");
        }

        layoutParams.topMargin = y - getPaddingTop();
    }

    /**
     * Sets the content's default width and re-lays out; ignored when there is no content.
     */
    public void setContentWidth(int width) {
        if (mContent != null) {
            mContent.setDefaultWidth(width);
            requestLayout();
        }
    }

    public void setContentHeight(int height) {
        if (mContent != null) {
            mContent.setDefaultHeight(height);
            requestLayout();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        mOnClickListener = l;
    }

    public void setPreventTouches(boolean preventTouches) {
        mIsTouchHandlingPrevent = preventTouches;
    }

    /**
     * Only the position is recorded; the other SavedState fields stay at their defaults.
     */
    public SavedState createSavedState() {
        SavedState savedState = new SavedState();
        savedState.mX = getContentX();
        savedState.mY = getContentY();
        return savedState;
    }

    @Override
    public void setCacheableContent(CacheableComposeContent content) {
        setContent(content);
    }

    @Override
    public void onContentSet(CacheableComposeContent content) {
        content.setBeingUsed(true);
    }

    @Override
    public void onContentUnset(CacheableComposeContent content) {
        content.setBeingUsed(false);
    }

    @Override
    public boolean isFreeOnDetach() {
        return false;
    }

    @Override
    public void setFreeOnDetach(boolean attached) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ++sAttachedCount;
        if (mContent == null && mDetachedContent != null) {
            if (mDetachedContent instanceof CacheableContent && !((CacheableContent) mDetachedContent).hasValidContent()) {
                mDetachedContent = null;
                return;
            }

            setContent(mDetachedContent);
        } else if (mContent != null && mDetachedContent != null) {
            mDetachedContent = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ++sDetachedCount;
        // The content is kept aside and then cleared through setContent, so it also receives its
        // onDetached callback.
        mDetachedContent = mContent;
        setContent(null);
    }

    /**
     * Order matters, because the contentScaleType attribute is read as an index into values().
     */
    public enum ScaleType {
        FIT,
        EDIT,
        SPECIFIED
    }

    /**
     * Snapshot of the view's state; createSavedState fills only the position fields.
     */
    public static class SavedState {
        private Content mContent;
        private float mScale;
        private int mWidth;
        private int mHeight;
        private int mX;
        private int mY;
        private float mRotate;
    }
}
