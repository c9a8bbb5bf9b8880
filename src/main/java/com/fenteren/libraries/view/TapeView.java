/*
 * Reads the gap width and a divider drawable from style attributes. The gap is stored in the
 * parent's spacing field, so the parent's measure and layout leave that room between items. After
 * the items are drawn, the divider is painted into each gap.
 */
package com.fenteren.libraries.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.fenteren.libraries.R;

/**
 * A tape of adapter items in one row, such as colour swatches. Attributes: dividerWidth, the gap
 * between two items, and divider, a drawable that fills each gap.
 */
public class TapeView extends HorizontalAdapterView<ListAdapter> {

	private Drawable mDivider;

	public TapeView( Context context ) {
		// No attributes are read here, so spacing stays 0 and no divider is set; dispatchDraw then
		// draws only the items.
		super( context );
	}

	public TapeView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public TapeView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.TapeView, defStyle, 0 );
		mSpacing = a.getDimensionPixelSize( R.styleable.TapeView_dividerWidth, 0 );
		mDivider = a.getDrawable( R.styleable.TapeView_divider );
		a.recycle();
		setWillNotDraw( mDivider == null );
	}

	@Override
	protected void dispatchDraw( Canvas canvas ) {
		// Items are drawn first, and the dividers are drawn over them into the gaps.
		super.dispatchDraw( canvas );
		if ( mDivider == null || mSpacing <= 0 ) {
			return;
		}
		int count = getChildCount();
		// One gap follows every child but the last. With 3 children, dividers are drawn after
		// children 0 and 1, each mSpacing wide and spanning the height inside the padding.
		for ( int i = 0; i < count - 1; i++ ) {
			View child = getChildAt( i );
			mDivider.setBounds( child.getRight(), getPaddingTop(), child.getRight() + mSpacing,
					getHeight() - getPaddingBottom() );
			mDivider.draw( canvas );
		}
	}
}
