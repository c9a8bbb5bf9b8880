package im.hipe.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;

import im.hipe.R;

import java.util.regex.Pattern;

public class HipeLayoutTextView extends View
{
	private static final String TAG = "dsm."
		+ HipeLayoutTextView.class.getSimpleName();
	private static final float MIN_TEXT_SIZE = 4f;
	private static final boolean DEBUG = false;
	private static final String ELLIPSIS = "\u2026";

	/**
	 * Matches a trailing run of periods, commas, ellipses, semicolons, colons and whitespace.
	 */
	private static final Pattern DEFAULT_END_PUNCTUATION = Pattern
		.compile("[\\.,\u2026;\\:\\s]*$", Pattern.DOTALL);

	public static final int WORD = 1;
	public static final int PIXELS = 2;
	/**
	 * These aliases share the values 1 and 2, so one mode field can be compared against WORD, EMS
	 * or LINES interchangeably. A width mode of EMS is the same number as an ellipsis mode of
	 * WORD.
	 */
	public static final int EMS = WORD;
	public static final int LETTER = PIXELS;
	public static final int LINES = EMS;

	private Pattern mEndPunctuationPattern;

	public static enum BufferType
	{
		NORMAL, SPANNABLE, EDITABLE,
	}

	private TextPaint mTextPaint;
	protected boolean mProgrammaticChange;
	protected String mFullText = ""; // unellipsized original text
	private CharSequence mFullStyledText = ""; // the same with its spans
	private CharSequence mText;
	private CharSequence mTransformed;
	private BufferType mBufferType = BufferType.NORMAL;

	private static final int SANS = 1;
	private static final int SERIF = 2;
	private static final int MONOSPACE = 3;

	protected Layout mLayout;
	protected boolean mEnableAutoResize = true;
	private int mMaxWidth = Integer.MAX_VALUE;
	private int mMaxWidthMode = PIXELS;
	private int mMinWidth = 0;
	private int mMinWidthMode = PIXELS;
	protected int mMaximum = Integer.MAX_VALUE;
	protected int mMaxMode = LINES;
	private int mMinimum = 0;
	private int mMinMode = LINES;
	private int mOldMaximum = mMaximum;
	private int mOldMaxMode = mMaxMode;
	private TransformationMethod mTransformation;
	private boolean mIsStale;
	private boolean mIsEllipsized;
	private float mLineSpacingAdd = 0.0f;
	private float mLineSpacingMult = 1.0f;
	private int mDesiredHeightAtMeasure = -1;
	private boolean mFlexibleTextSize = false;
	protected float mRotate = 0f;
	protected float mRotateX = -1f;
	protected float mRotateY = -1f;
	protected float mMotionX = 0f; // Based on 0,0 text coords of top left of text box
	protected float mMotionY = 0f;
	protected int mGravity;
	private int mDebugBgColor = Color.WHITE;
	private Context mContext;
	private int mEllipsisMode = WORD;

	public HipeLayoutTextView(Context context)
	{
		super(context);
		mContext = context;
		init(null, 0);
	}

	public HipeLayoutTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init(attrs, R.attr.layoutTextViewStyle);
	}

	public HipeLayoutTextView(Context context, AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle)
	{
		Resources res = getResources();

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.density = res.getDisplayMetrics().density;

		// Load attributes
		final Theme theme = mContext.getTheme();
		final TypedArray a = theme.obtainStyledAttributes(attrs,
			R.styleable.LayoutTextView, defStyle, 0);
		int textSize = 15;
		ColorStateList textColor = null;
		int typefaceIndex = -1;
		int styleIndex = -1;
		float rotate = 0f;
		String text = "";
		int gravity = Gravity.NO_GRAVITY;

		final int count = a.getIndexCount();
		for (int i = 0; i < count; i++)
		{
			int attr = a.getIndex(i);

			switch (attr)
			{
			case R.styleable.LayoutTextView_android_textSize:
				textSize = a.getDimensionPixelSize(attr, textSize);
				break;
			case R.styleable.LayoutTextView_android_textColor:
				textColor = a.getColorStateList(attr);
				break;
			case R.styleable.LayoutTextView_android_typeface:
				typefaceIndex = a.getInt(attr, -1);
				break;
			case R.styleable.LayoutTextView_android_textStyle:
				styleIndex = a.getInt(attr, -1);
				break;
			case R.styleable.LayoutTextView_rotate:
				rotate = a.getFloat(attr, rotate);
				break;
			case R.styleable.LayoutTextView_text:
				text = a.getString(attr);
				break;
			case R.styleable.LayoutTextView_lines:
				setLines(a.getInt(attr, -1));
				break;
			case R.styleable.LayoutTextView_gravity:
				gravity = a.getInt(attr, -1);
				break;
			default:
				break;
			}
		}

		a.recycle();

		// Skipped in edit mode, so previews use the paint's default size. The attribute value is
		// already in pixels.
		if (!isInEditMode())
		{
			setTextSize(textSize);
		}
		if (textColor != null)
		{
			// Only the default colour is used. State colours in the list are ignored.
			setTextColor(textColor.getDefaultColor());
		}
		setTypefaceFromAttrs(typefaceIndex, styleIndex);
		setRotate(rotate);
		setGravity(gravity);

		setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);
		// The text is set last, so the first layout uses the final paint and gravity. No layout
		// exists yet, so this only marks the text stale.
		setText(text);
	}

	public void setEndPunctuationPattern(Pattern pattern)
	{
		mEndPunctuationPattern = pattern;

	}

	private void setTypefaceFromAttrs(int typefaceIndex, int styleIndex)
	{
		Typeface tf = null;
		switch (typefaceIndex)
		{
		case SANS:
			tf = Typeface.SANS_SERIF;
			break;

		case SERIF:
			tf = Typeface.SERIF;
			break;

		case MONOSPACE:
			tf = Typeface.MONOSPACE;
			break;
		}

		setTypeface(tf, styleIndex);
	}

	/**
	 * <p>
	 * Sets the minimum width of the view. It is only used if the layout width
	 * is not set to an exact size.
	 * </p>
	 * 
	 * @param minpixels
	 *            The minimum width that will be used, in pixels.
	 */
	public void setMinWidth(int minpixels)
	{
		mMinWidth = minpixels;
		mMinWidthMode = PIXELS;

		requestLayout();
		invalidate();
	}

	/**
	 * <p>Sets the maximum width of the view. It is only used if the layout
	 * width is not set to an exact size.</p>
	 * 
	 * @param maxpixels
	 *            The maximum width that will be used, in pixels.
	 */
	public void setMaxWidth(int maxpixels)
	{
		mMaxWidth = maxpixels;
		mMaxWidthMode = PIXELS;

		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;

		// measureWidth always leaves mLayout non-null. The line-count check below and
		// getDesiredHeight depend on that.
		width = measureWidth(widthSize, widthMode);

		if (heightMode == MeasureSpec.EXACTLY)
		{
			// Parent has told us how big to be. So be it.
			height = heightSize;
			mDesiredHeightAtMeasure = -1;
		}
		else
		{
			height = getDesiredHeight();

			mDesiredHeightAtMeasure = height;

			if (heightMode == MeasureSpec.AT_MOST)
			{
				height = Math.min(height, heightSize);
			}
		}

		int desired = height - getCompoundPaddingTop()
			- getCompoundPaddingBottom();
		// clamp the height at maximum lines so we don't get
		// "cut-off" results
		if (mMaxMode == LINES && mLayout.getLineCount() > mMaximum)
		{
			desired = Math.min(desired,
				mLayout.getLineTop(mMaximum));
		}
		// re-flow the text if it has changed
		if (mIsStale && !mFlexibleTextSize)
		{
			resetText(
				width - getPaddingLeft() - getPaddingRight(),
				height - getPaddingTop() - getPaddingBottom());

			// remeasure the width
			width = measureWidth(widthSize, widthMode);
		}

		setMeasuredDimension(width, height);
	}

	private int measureWidth(int widthSize, int widthMode)
	{
		int width;
		int des = -1;
		boolean fromexisting = false;

		if (widthMode == MeasureSpec.EXACTLY)
		{
			// Parent has told us how big to be. So be it.
			width = widthSize;
		}
		else
		{
			// An ellipsized layout holds shortened text, so its widths are not used for measuring.
			if (mLayout != null && !mIsEllipsized)
			{
				des = desired(mLayout);
			}

			if (des < 0)
			{
				des = (int)FloatMath.ceil(Layout.getDesiredWidth(mTransformed,
					mTextPaint));
			}
			else
			{
				fromexisting = true;
			}

			width = des;
			width += getCompoundPaddingLeft() + getCompoundPaddingRight();

			if (mMaxWidthMode == EMS)
			{
				width = Math.min(width, mMaxWidth * getLineHeight());
			}
			else
			{
				width = Math.min(width, mMaxWidth);
			}

			if (mMinWidthMode == EMS)
			{
				width = Math.max(width, mMinWidth * getLineHeight());
			}
			else
			{
				width = Math.max(width, mMinWidth);
			}

			// Check against our minimum width
			width = Math.max(width, getSuggestedMinimumWidth());

			if (widthMode == MeasureSpec.AT_MOST)
			{
				width = Math.min(widthSize, width);
			}
		}

		int want = width - getCompoundPaddingLeft()
			- getCompoundPaddingRight();

		if (mLayout == null)
		{
			makeNewLayout(want);
		}
		else
		{
			boolean layoutChanged = (mLayout.getWidth() != want)
				|| (mLayout.getEllipsizedWidth() != width
					- getCompoundPaddingLeft() - getCompoundPaddingRight());

			// Widening in place is only done when the text needs no re-wrap: a boring layout, or
			// unwrapped text whose widest line fits the new width. Every other change rebuilds the
			// layout.
			boolean widthChanged = (want > mLayout.getWidth())
				&& (mLayout instanceof BoringLayout || (fromexisting
					&& des >= 0 && des <= want));

			boolean maximumChanged = (mMaxMode != mOldMaxMode)
				|| (mMaximum != mOldMaximum);

			if (layoutChanged || maximumChanged)
			{
				if (!maximumChanged && widthChanged)
				{
					mLayout.increaseWidthTo(want);
				}
				else
				{
					makeNewLayout(want);
				}
			}
		}

		return width;
	}

	/**
	 * Returns the width of the widest line, or -1 if any line but the last
	 * was wrapped.
	 */
	private static int desired(Layout layout)
	{
		int n = layout.getLineCount();
		final CharSequence text = layout.getText();
		float max = 0;

		for (int i = 0; i < n - 1; i++)
		{
			// if any line was wrapped, we can't use it.
			// but it's ok for the last line not to have a newline
			if (text.charAt(layout.getLineEnd(i) - 1) != '\n')
			{
				return -1;
			}
		}

		for (int i = 0; i < n; i++)
		{
			max = Math.max(max, layout.getLineWidth(i));
		}

		return (int)FloatMath.ceil(max);
	}

	/**
	 * Return the height we want to be, if allowed.
	 */
	private int getDesiredHeight()
	{
		return getDesiredHeight(mLayout);
	}

	private int getDesiredHeight(Layout layout)
	{
		if (layout == null)
		{
			return 0;
		}

		int linecount = layout.getLineCount();
		final int pad = getCompoundPaddingTop()
			+ getCompoundPaddingBottom();
		int desired = layout.getLineTop(linecount);

		desired += pad;

		// In LINES mode mMaximum counts lines and padding is added back. Otherwise it is a pixel
		// cap on the padded height.
		if (mMaxMode == LINES)
		{
			if (linecount > mMaximum)
			{
				desired = layout.getLineTop(mMaximum);
				desired += pad;
				linecount = mMaximum;
			}
		}
		else
		{
			desired = Math.min(desired, mMaximum);
		}

		if (mMinMode == LINES)
		{
			if (linecount < mMinimum)
			{
				// Missing lines are padded with the current line height. For 2 lines, a minimum of
				// 4 and a line height of 20, this adds 40.
				desired += getLineHeight() * (mMinimum - linecount);
			}
		}
		else
		{
			desired = Math.max(desired, mMinimum);
		}

		// Check against our minimum height

		int minheight = getSuggestedMinimumHeight();

		if (minheight > desired)
		{
			desired = minheight;
		}

		return desired;
	}

	/**
	 * Returns the line height from text.
	 */
	public int getLineHeight()
	{
		// For a font spacing of 18, a multiplier of 1.2 and an add of 2, this is round(23.6) = 24.
		return round(mTextPaint.getFontMetricsInt(null) * mLineSpacingMult
			+ mLineSpacingAdd);
	}

	/**
	 * Makes this view use the specified number of lines. If the
	 * view is currently showing more lines it will show the ones up to the number specified.
	 * 
	 * @param lines the number of lines that can be displayed, or -1 for no limit.
	 */
	public void setLines(int lines)
	{
		// -1 means no limit and is stored as Integer.MAX_VALUE.
		if (lines != -1)
		{
			mMaximum = lines;
		}
		else
		{
			mMaximum = Integer.MAX_VALUE;
		}

		mMaxMode = LINES;
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the maximum number of lines this view shows.
	 * 
	 * @return the number of lines
	 *         to clamp the view at, or -1 if not set.
	 */
	public int getMaxLines()
	{
		return (mMaxMode == LINES) ? mMaximum : -1;
	}

	/**
	 * <p>
	 * Sets the horizontal and vertical alignment of the text. Missing
	 * horizontal gravity defaults to start, missing vertical gravity to top.
	 * </p>
	 * 
	 * @param gravity
	 *            The gravity. See {@link android.view.Gravity}
	 */
	public void setGravity(int gravity)
	{
		if ((gravity &
			Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
		{
			gravity |= Gravity.START;
		}
		if ((gravity &
			Gravity.VERTICAL_GRAVITY_MASK) == 0)
		{
			gravity |= Gravity.TOP;
		}
		boolean newLayout = false;

		// Only a horizontal change needs a new layout, because alignment is built into it.
		// Vertical gravity is applied as an offset at draw time.
		if ((gravity &
			Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) !=
			(mGravity
		& Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK))
		{
			newLayout = true;
		}
		if (gravity != mGravity)
		{
			invalidate();
		}

		mGravity = gravity;

		if (mLayout != null && newLayout)
		{
			makeNewLayout(getMeasuredWidth());
		}
	}

	public int getGravity()
	{
		return mGravity;
	}

	/**
	 * Sets the color of the text
	 * 
	 * @param color
	 */
	public void setTextColor(int color)
	{
		mTextPaint.setColor(color);
		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	/**
	 * Sets the size of the text.
	 * 
	 * @param textSize
	 */
	public void setTextSize(float textSize)
	{
		mTextPaint.setTextSize(textSize);

		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	/**
	 * @return the text size in pixels.
	 */
	public float getTextSize()
	{
		return mTextPaint.getTextSize();
	}

	/**
	 * 
	 * @return the TextPaint used by the view.
	 */
	public TextPaint getPaint()
	{
		return mTextPaint;
	}

	/**
	 * Sets the extra space between lines of text
	 * 
	 * @param add
	 * @param mult
	 */
	public void setLineSpacing(float add, float mult)
	{
		mLineSpacingAdd = add;
		mLineSpacingMult = mult;

		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	/**
	 * Sets the typeface.
	 * 
	 * @param typeface
	 */
	public void setTypeface(Typeface typeface)
	{
		mTextPaint.setTypeface(typeface);

		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	public void setTypeface(Typeface tf, int style)
	{
		if (style > 0)
		{
			if (tf == null)
			{
				tf = Typeface.defaultFromStyle(style);
			}
			else
			{
				tf = Typeface.create(tf, style);
			}

			setTypeface(tf);
			int typefaceStyle = tf != null ? tf.getStyle() : 0;
			// Styles the typeface lacks are faked on the paint. For BOLD_ITALIC with a typeface
			// that is only bold, just the -0.25 skew is applied.
			int need = style & ~typefaceStyle;
			mTextPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
			mTextPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f
				: 0f);
		}
		else
		{
			mTextPaint.setFakeBoldText(false);
			mTextPaint.setTextSkewX(0f);
			setTypeface(tf);
		}
	}

	public void setSkew(float skewX)
	{
		mTextPaint.setTextSkewX(skewX);

		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	/**
	 * 
	 * When set to true, this view does not re-flow and ellipsize its text
	 * to fit its size.
	 * 
	 * The initial setting of this property is false.
	 */
	public void setFlexibleTextSize(boolean flexible)
	{
		mFlexibleTextSize = flexible;

		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	/**
	 * Sets the text that this TextView is to display.
	 * 
	 * @param text Text to display.
	 */
	public void setText(CharSequence text)
	{

		setText(text, mBufferType);
	}

	/**
	 * Sets the text that this TextView is to display
	 * 
	 * @param text Text to display.
	 * @param type The type of buffer that is to be used.
	 * 
	 * @see #setText(CharSequence)
	 */
	public void setText(CharSequence text, BufferType type)
	{
		setText(text, type, true, 0);
	}

	private void setText(CharSequence text, BufferType type,
		boolean notifyBefore, int oldlen)
	{
		if (text == null)
		{
			text = "";
		}
		// oldlen is taken from the previous text only when notifyBefore is set. Otherwise the
		// caller's value is passed on.
		if (notifyBefore)
		{
			if (mText != null)
			{
				oldlen = mText.length();
			}
		}
		mText = text;
		mBufferType = type;

		if (mTransformation == null)
		{
			mTransformed = text;
		}
		else
		{
			mTransformed = mTransformation.getTransformation(text, this);
		}

		final int textLength = text.length();

		if (mLayout != null)
		{
			checkForRelayout();
		}

		onTextChanged(text, 0, oldlen, textLength);

	}

	/**
	 * Returns the text that this view is displaying.
	 * 
	 * @see #setText(CharSequence)
	 */
	public CharSequence getText()
	{
		return mText;
	}

	private void checkForRelayout()
	{
		if (mLayout != null)
		{
			mLayout = makeNewLayout(getMeasuredWidth());
		}

		requestLayout();
		invalidate();
	}

	void handleTextChanged(CharSequence buffer, int start, int before,
		int after)
	{

	}

	protected void onTextChanged(CharSequence text, int start,
		int before,
		int after)
	{

		// Only text from callers is kept as the full text. Marking the view stale makes the next
		// measure or draw re-ellipsize it.
		if (!mProgrammaticChange)
		{
			mFullText = text.toString();
			mFullStyledText = text;
			mIsStale = true;
		}
	}

	/**
	 * Rotate the view. The rotation will be by Z and centred on the centre of the view.
	 * 
	 * @param rotate The number of degrees to rotate. Negative values are supported.
	 */
	public void setRotate(float rotate)
	{
		mRotate = rotate;
		mRotateX = -1;
		mRotateY = -1;
		requestLayout();
		invalidate();
	}

	/**
	 * Rotate the view. The rotation will be by Z and centred on the specified point on the view measured as in physical pixels.
	 * 
	 * @param rotate The number of degrees to rotate. Negative values are supported.
	 * @param px The x location on the view to centre rotation on. Cannot be negative.
	 * @param py The y location on the view to centre rotation on. Cannot be negative.
	 */
	public void setRotate(float rotate, float px, float py)
	{
		if (px < 0 || py < 0)
		{
			throw new IllegalArgumentException(
				"px and py cannot be less than zero");
		}
		mRotate = rotate;
		mRotateX = px;
		mRotateY = py;
		requestLayout();
		invalidate();
	}

	/**
	 * Rotate the view. The rotation will be by Z and centred on the centre of the view.
	 * 
	 * @param rotate The number of degrees to rotate. Negative values are supported.
	 */
	public void setRotateCentred(float rotate)
	{
		mRotate = rotate;
		// The pivot is fixed at the measured size at call time. setRotate(float) instead
		// recomputes the centre on every draw.
		mRotateX = getMeasuredWidth() / 2;
		mRotateY = getMeasuredHeight() / 2;
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the number of degrees the view is rotated around its centre.
	 * 
	 * @return the degrees the view is rotated from 0.
	 */
	public float getRotate()
	{
		return mRotate;
	}

	/**
	 * 
	 * @param x Motion will start at zero and this positive value will move the text to the right 
	 * @param y Motion will start at zero and this positive value will move the text downward
	 */
	public void setMotion(float x, float y)
	{
		mMotionX = x;
		mMotionY = y;
		requestLayout();
		invalidate();
	}

	public float getMotionX()
	{
		return mMotionX;
	}

	public float getMotionY()
	{
		return mMotionY;
	}

	/**
	 * Sets the padding, in pixels, of all four edges. Will trigger a layout and invalidate().
	 *
	 * @param left the left padding in pixels
	 * @param top the top padding in pixels
	 * @param right the right padding in pixels
	 * @param bottom the bottom padding in pixels
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		if (left != getPaddingLeft() ||
			right != getPaddingRight()
			||
			top != getPaddingTop() ||
			bottom != getPaddingBottom())
		{
			// the box is going to resize so we may need 
			// to reflow
			nullLayout();
		}

		super.setPadding(left, top, right, bottom);

		// In fit-to-height mode the number of lines that fit depends on the padding, so the text
		// must be re-ellipsized.
		if (ellipsizingLastFullyVisibleLine())
		{
			mIsStale = true;
		}

		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Re-flows at the actual drawn size, since a resize can happen without a new measure pass.
		if (mIsStale && !mFlexibleTextSize)
		{
			int width = getWidth() - getPaddingLeft()
				- getPaddingRight();
			int height = getHeight() - getPaddingTop()
				- getPaddingBottom();
			resetText(width, height);
		}

		super.onDraw(canvas);

		canvas.save();

		int v = 0;

		if (mLayout == null)
		{
			makeNewLayout(getMeasuredWidth());
		}

		// Calculate rotation about Z. Default is centre of view.
		float rotateY;
		float rotateX;

		// -1 is the "use the centre" marker. setRotate(float, float, float) rejects negative
		// pivots, so it cannot be confused with a real pivot.
		if (mRotateX == -1f || mRotateY == -1f)
		{
			rotateX = getMeasuredWidth() / (float)2;
			rotateY = getMeasuredHeight() / (float)2;
			canvas.rotate(mRotate, rotateX, rotateY);
		}
		else
		{
			canvas.rotate(mRotate, mRotateX, mRotateY);
		}

		final int extendedPaddingTop = getExtendedPaddingTop();

		if ((mGravity &
			Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP)
		{
			v = getVerticalOffset(false);
		}

		float rotateInRad = (float)(-mRotate / 180.0f * Math.PI);

		// Take account of rotation and motion when calculating translate
		float offsetX = (float)(getPaddingLeft()
			+ (mMotionX
			* Math.cos(rotateInRad)) - (mMotionY
			* Math.sin(rotateInRad)));
		float offsetY = (float)(extendedPaddingTop + v
			+ (mMotionY
			* Math.cos(rotateInRad)) + (mMotionX
			* Math.sin(rotateInRad)));
		canvas.translate(offsetX, offsetY);
		// White acts as "off". Any other colour fills the canvas behind the text.
		if (mDebugBgColor != Color.WHITE)
		{
			Paint p = new Paint();
			p.setColor(mDebugBgColor);
			canvas.drawRect(0, 0, canvas.getWidth(),
				canvas.getHeight(), p);
		}

		mLayout.draw(canvas);

		canvas.restore();
	}

	protected int getVerticalOffset(boolean forceNormal)
	{
		int voffset = 0;
		final int gravity = mGravity &
			Gravity.VERTICAL_GRAVITY_MASK;

		final Layout l = mLayout;
		if (gravity != Gravity.TOP)
		{
			int boxht = getBoxHeight(l);
			int textht = l.getHeight();

			// The offset applies only when the text is shorter than the box. For a box of 100 and
			// text of 60, bottom gives 40 and centre gives 20.
			if (textht < boxht)
			{
				if (gravity == Gravity.BOTTOM)
					voffset = boxht - textht;
				else
					// (gravity == Gravity.CENTER_VERTICAL)
					voffset = (boxht - textht) >> 1;
			}
		}
		return voffset;
	}

	private int getBoxHeight(Layout l)
	{
		int padding = getExtendedPaddingTop()
			+ getExtendedPaddingBottom();
		return getMeasuredHeight() - padding;
	}

	public int getExtendedPaddingTop()
	{
		int top = 0;
		if (mMaxMode != LINES)
		{
			top = getCompoundPaddingTop();
		}
		else if (mLayout.getLineCount() <= mMaximum)
		{
			top = getCompoundPaddingTop();
		}
		else
		{
			// When more lines exist than mMaximum, only getLineTop(mMaximum) pixels are shown. The
			// spare space goes above the text according to vertical gravity. For a view height of
			// 100 and a layout height of 60, centring adds 20.
			top = getCompoundPaddingTop();
			final int bottom = getCompoundPaddingBottom();
			final int viewht = getHeight() - top - bottom;
			final int layoutht = mLayout.getLineTop(mMaximum);

			if (layoutht >= viewht)
			{
				return top;
			}

			final int gravity = mGravity &
				Gravity.VERTICAL_GRAVITY_MASK;
			if (gravity == Gravity.TOP)
			{
				return top;
			}
			else if (gravity == Gravity.BOTTOM)
			{
				return top + (viewht - layoutht);
			}
			else
			{
				// (gravity == Gravity.CENTER_VERTICAL)
				return top + ((viewht - layoutht) / 2);
			}
		}

		return top;
	}

	public int getExtendedPaddingBottom()
	{
		int bottom = 0;
		if (mMaxMode != LINES)
		{
			bottom = getCompoundPaddingBottom();
		}
		else if (mLayout.getLineCount() <= mMaximum)
		{
			bottom = getCompoundPaddingBottom();
		}
		else
		{
			// Mirrors getExtendedPaddingTop: the spare space is added below the text unless the
			// gravity is bottom.
			int top = getCompoundPaddingTop();
			bottom = getCompoundPaddingBottom();
			final int viewht = getHeight() - top - bottom;
			final int layoutht = mLayout.getLineTop(mMaximum);

			if (layoutht >= viewht)
			{
				return bottom;
			}

			final int gravity = mGravity &
				Gravity.VERTICAL_GRAVITY_MASK;
			if (gravity == Gravity.TOP)
			{
				return bottom + (viewht - layoutht);
			}
			else if (gravity == Gravity.BOTTOM)
			{
				return bottom;
			}
			else
			{
				// (gravity == Gravity.CENTER_VERTICAL)
				return bottom + ((viewht - layoutht) / 2);
			}
		}

		return bottom;
	}

	public int getCompoundPaddingTop()
	{
		return getPaddingTop();
	}

	public int getCompoundPaddingBottom()
	{
		return getPaddingBottom();
	}

	public int getCompoundPaddingLeft()
	{
		return getPaddingLeft();
	}

	public int getCompoundPaddingRight()
	{
		return getPaddingRight();
	}

	protected Layout makeNewLayout(int wantWidth)
	{

		// These values are recorded so measureWidth can tell when the line limit changed since
		// this layout was built.
		mOldMaximum = mMaximum;
		mOldMaxMode = mMaxMode;

		// includepad is true here but false in createWorkingLayout. Line heights can therefore
		// differ between the drawn layout and the one used to fit text.
		Layout layout = new StaticLayout(mText, mTextPaint,
			wantWidth,
			getLayoutAlignment(), mLineSpacingMult, mLineSpacingAdd,
			true);

		mLayout = layout;

		return layout;
	}

	private void nullLayout()
	{
		mLayout = null;
	}

	/**
	 * Re-flows the full text into the given box, ellipsizing it when it has
	 * more lines than fit.
	 */
	protected void resetText(int width, int height)
	{
		String workingText = mFullText;
		boolean ellipsized = false;

		Layout layout = createWorkingLayout(workingText, width);
		int linesCount = getLinesCount(width, height);

		if (layout.getLineCount() > linesCount)
		{
			if (mEllipsisMode == WORD)
			{


				// Cuts the full text at the end of the last allowed line. Whole words are then
				// dropped from the end until the text plus the ellipsis fits in linesCount lines.
				// If no space is left, the loop stops even though the text still overflows.
				workingText = mFullText.substring(0,
					layout.getLineEnd(linesCount - 1))
					.trim();
				while (createWorkingLayout(workingText + ELLIPSIS,
					width)
					.getLineCount() > linesCount)
				{
					int lastSpace = workingText.lastIndexOf(' ');
					if (lastSpace == -1)
					{
						break;
					}

					workingText = workingText.substring(0, lastSpace);
				}
				// Trailing punctuation and whitespace are stripped after fitting, so the result
				// only gets shorter. For "Hello, world. " this gives "Hello, world" and then
				// "Hello, world…".
				workingText = mEndPunctuationPattern.matcher(workingText).replaceFirst("");
				workingText = workingText + ELLIPSIS;
				ellipsized = true;
			}
			else
			{

				// Starts from the end of the line after the last allowed one. It then drops one
				// character at a time, measuring from the start of the last allowed line, until
				// that line plus the ellipsis fits the width, or no character of it is left.
				int lastLine = linesCount - 1;
				int start = layout.getLineStart(lastLine);
				int end = layout.getLineEnd(lastLine + 1);
				float lineWidth = layout.getLineWidth(lastLine) + layout.getLineWidth(lastLine + 1);
				float ellipseWidth = mTextPaint.measureText(ELLIPSIS);
				while (end > start && width < lineWidth + ellipseWidth)
				{
					lineWidth = mTextPaint.measureText(workingText.subSequence(start, --end).toString());
				}
				workingText = workingText.subSequence(0, end) + ELLIPSIS;
				ellipsized = true;
			}
		}
		if (!workingText.equals(mText))
		{
			// The flag keeps onTextChanged from overwriting mFullText with the ellipsized text or
			// marking the view stale again. The finally block resets it even if setText throws.
			mProgrammaticChange = true;

			try
			{
				// makeSpans reads the spans of the full text as the caller set it, so a text cut
				// before keeps its styling when it is fitted again.
				setText(makeSpans(workingText), BufferType.SPANNABLE);
			}
			finally
			{
				mProgrammaticChange = false;
			}

		}
		mIsStale = false;

		if (ellipsized != mIsEllipsized)
		{
			mIsEllipsized = ellipsized;
		}
	}

	/**
	 * This just copies the Span information from the original text into the
	 * given string
	 */
	private Spannable makeSpans(String string)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder(string);
		if (string == null || string.length() == 0)
		{
			return builder;
		}
		if (mFullStyledText instanceof Spannable)
		{
			Spannable origText = (Spannable)mFullStyledText;
			Object[] spans = origText.getSpans(0, origText.length(),
				Object.class);
			for (Object span : spans)
			{
				int start = origText.getSpanStart(span);
				// Spans that start past the end of the shortened string are dropped. Spans that
				// run past it are clipped to its length.
				if (start <= string.length() - 1)
				{
					int end = origText.getSpanEnd(span);
					if (end > string.length())
					{
						end = string.length();
					}
					int flags = origText.
						getSpanFlags(span);
					builder.setSpan(span, start, end, flags);
				}
			}
		}
		return builder;
	}

	private Alignment getLayoutAlignment()
	{
		Alignment alignment;
		switch (mGravity &
			Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
		{
		// START and LEFT align normal, END and RIGHT opposite. Any other horizontal value aligns
		// normal.
		case Gravity.START:
			alignment = Alignment.ALIGN_NORMAL;
			break;
		case Gravity.CENTER_HORIZONTAL:

			alignment = Alignment.ALIGN_CENTER;
			break;
		case Gravity.END:
			alignment = Alignment.ALIGN_OPPOSITE;
			break;
		case Gravity.LEFT:
			alignment = Alignment.ALIGN_NORMAL;
			break;
		case Gravity.RIGHT:
			alignment = Alignment.ALIGN_OPPOSITE;
			break;
		default:
			alignment = Alignment.ALIGN_NORMAL;
		}
		return alignment;
	}

	public boolean ellipsizingLastFullyVisibleLine()
	{
		// A line maximum of Integer.MAX_VALUE, set by setLines(-1), switches resetText to fitting
		// as many whole lines as the height allows.
		return mMaximum == Integer.MAX_VALUE;
	}

	private int getLinesCount(int width, int height)
	{
		int linesCount = 0;
		if (ellipsizingLastFullyVisibleLine())
		{
			linesCount = getFullyVisibleLinesCount(width, height);
			// always keep at least one line
			if (linesCount < 1)
			{
				linesCount = 1;
			}
		}
		else
		{
			linesCount = mMaximum;
		}
		return linesCount;
	}

	protected int getFullyVisibleLinesCount(int width, int height)
	{
		// The height of one empty line gives how many whole lines fit. With a height of 100 and a
		// line of 23, that is 4. A height below one line gives 0, which getLinesCount raises to 1.
		Layout layout = createWorkingLayout("", width);
		int lineHeight = layout.getLineBottom(0);
		return height / lineHeight;
	}

	private Layout createWorkingLayout(CharSequence workingText, int width)
	{
		// StaticLayout rejects a negative width. Padding wider than the view produces one here, so
		// it is clamped to 0.
		width = Math.max(width, 0);
		return new StaticLayout(workingText, mTextPaint, width,
			Alignment.ALIGN_NORMAL, mLineSpacingMult, mLineSpacingAdd,
			false);
	}

	/**
	 * Rounds to the nearest int using 24-bit fixed point arithmetic.
	 */
	public static int round(float value)
	{
		// Rounds half up using 24-bit fixed point. For 2.5, 2.5 * 2^24 = 41943040, plus 2^23 gives
		// 50331648, and shifting right by 24 gives 3. The shift floors, so -2.5 becomes -2 and
		// halves always round toward positive infinity.
		long lx = (long)(value * (1 << 24));
		return (int)((lx + (1 << 23)) >> 24);
	}

	/**
	 * Computes the bounds for a given line, offset by the padding and the
	 * vertical gravity of the view.
	 * 
	 * @param line The line to examine
	 * @param bounds a Rect to receive the line's bounds, may be null.
	 * @return the baseline of the line.
	 */
	public int getLineBounds(int line, Rect bounds)
	{
		int baseline = 0;

		if (mLayout == null)
		{
			if (bounds != null)
			{
				bounds.set(0, 0, 0, 0);
			}
		}
		else
		{
			baseline = mLayout.getLineBounds(line, bounds);

			// Adds the same padding and vertical gravity offset used when drawing, so the bounds
			// match the drawn text.
			final int voffset = getExtendedPaddingTop()
				+ ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP ? getVerticalOffset(true)
					: 0);

			if (bounds != null)
			{
				bounds.offset(getCompoundPaddingLeft(),
					voffset);
			}

			baseline += voffset;
		}

		return baseline;
	}

	protected Layout getLayout()
	{
		return mLayout;
	}

	/**
	 * Returns the number of lines in the current layout, or 0 if there is none.
	 */
	public int getLineCount()
	{
		return mLayout == null ? 0 : mLayout.getLineCount();
	}

	protected void setDebugBgColor(int c)
	{
		mDebugBgColor = c;
	}

	public void setEllipsisMode(int mode)
	{
		mEllipsisMode = mode;
		if (mLayout != null)
		{
			checkForRelayout();
		}
	}

	public int getEllipsisMode()
	{
		return mEllipsisMode;
	}

	public int getTextHeight()
	{
		// Requires a layout to exist.
		return mLayout.getHeight();

	}

	public float getTextX()
	{
		return mMotionX;
	}

	public float getTextY()
	{
		// The offset is included so the value matches where the text is drawn under non-top
		// gravity.
		return mMotionY + getVerticalOffset(false);
	}
}
