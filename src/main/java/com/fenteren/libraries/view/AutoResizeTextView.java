package com.fenteren.libraries.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that, on resizeText(), takes the largest text size (not above the size it was created
 * with) at which its whole text fits inside its own bounds minus padding. It is also used unseen,
 * to find the size for another text field of the same bounds.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 4f;
	/**
	 * The search stops once the size range is narrower than this many pixels.
	 */
	private static final float PRECISION = 0.5f;

	private final float mMaxTextSize;

	public AutoResizeTextView( Context context ) {
		super( context );
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		mMaxTextSize = getTextSize();
	}

	/**
	 * Fits the text into the current bounds. Before the first layout the view has no size, and
	 * the text size is left as it is.
	 */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if ( width <= 0 || height <= 0 ) {
			return;
		}
		CharSequence text = getText();
		TextPaint paint = new TextPaint( getPaint() );
		float size;
		if ( text == null || text.length() == 0 || getTextHeight( text, paint, width, mMaxTextSize ) <= height ) {
			size = mMaxTextSize;
		} else {
			float low = Math.min( MIN_TEXT_SIZE, mMaxTextSize );
			float high = mMaxTextSize;
			while ( high - low > PRECISION ) {
				float middle = ( low + high ) / 2;
				if ( getTextHeight( text, paint, width, middle ) <= height ) {
					low = middle;
				} else {
					high = middle;
				}
			}
			size = low;
		}
		if ( size != getTextSize() ) {
			setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		}
	}

	private int getTextHeight( CharSequence text, TextPaint paint, int width, float textSize ) {
		paint.setTextSize( textSize );
		StaticLayout layout = new StaticLayout( text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding() );
		return layout.getHeight();
	}
}
