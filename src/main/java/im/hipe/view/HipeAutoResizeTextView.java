package im.hipe.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * HipeLayoutTextView whose text size shrinks so the whole text fits the view's box (its size
 * minus padding). The size never grows above the maximum, which starts as the size set in XML and
 * is raised or lowered with setMaxTextSize. The fit is redone on the next measure after the text,
 * the maximum or the view size changed, while mEnableAutoResize is set.
 */
public class HipeAutoResizeTextView extends HipeLayoutTextView {

    private static final float MIN_TEXT_SIZE = 4f;
    /**
     * The fit stops once the size range is narrower than this many pixels.
     */
    private static final float PRECISION = 0.5f;

    private float mMaxTextSize;
    private boolean mNeedsResize;
    private int mResizedWidth = -1;
    private int mResizedHeight = -1;
    private boolean mResizing;

    public HipeAutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public HipeAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public HipeAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    /**
     * A size set from outside (a received text's size) is also the new maximum; the fit itself
     * only shrinks below it.
     */
    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);
        if (!mResizing) {
            mMaxTextSize = textSize;
            mNeedsResize = true;
        }
    }

    /**
     * @param maxTextSize in pixels
     */
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Ellipsized text set by the view itself is not a new text to fit.
        if (!mProgrammaticChange) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mEnableAutoResize) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (mNeedsResize || width != mResizedWidth || height != mResizedHeight) {
                mResizedWidth = width;
                mResizedHeight = height;
                float textSize = getTextSize();
                resizeText(width - getPaddingLeft() - getPaddingRight(),
                        height - getPaddingTop() - getPaddingBottom());
                if (textSize != getTextSize()) {
                    // Measured again with the new size, for wrap_content.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    /**
     * Sets the largest text size, not above the maximum, at which the text laid out in
     * {@code width} px is at most {@code height} px high. Does nothing while the text is empty or
     * the box has no size yet.
     */
    public void resizeText(int width, int height) {
        mNeedsResize = false;
        // The full text, not the shown one, which may have been ellipsized at the old size.
        CharSequence text = mFullText;
        if (TextUtils.isEmpty(text) || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size;
        if (getTextHeight(text, paint, width, mMaxTextSize) <= height) {
            size = mMaxTextSize;
        } else {
            // Binary search between a size that fits (or the minimum) and one that does not.
            float low = Math.min(MIN_TEXT_SIZE, mMaxTextSize);
            float high = mMaxTextSize;
            while (high - low > PRECISION) {
                float middle = (low + high) / 2;
                if (getTextHeight(text, paint, width, middle) <= height) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            size = low;
        }
        if (size != getTextSize()) {
            mResizing = true;
            setTextSize(size);
            mResizing = false;
            if (!TextUtils.equals(text, getText())) {
                // Flows the full text again at the new size.
                setText(text);
            }
        }
    }

    private static int getTextHeight(CharSequence text, TextPaint paint, int width, float textSize) {
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, true);
        return layout.getHeight();
    }
}
