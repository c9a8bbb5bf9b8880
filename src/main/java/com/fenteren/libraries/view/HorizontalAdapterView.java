package com.fenteren.libraries.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one view per adapter item in a single row, left to right, without scrolling. The row is
 * centred when it is narrower than the view; the items are aligned to the top, so items of
 * different heights hang down from the same line. The views are built again (reusing the old
 * ones) whenever the adapter reports a change.
 *
 * @param <T> the adapter type
 */
public class HorizontalAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Called when an item view is tapped.
	 */
	public interface OnItemClickListener {
		void onItemClick( HorizontalAdapterView<?> parent, View view, int position, long id );
	}

	private T mAdapter;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * View type of each child, so a child is reused only for an item of the same type.
	 */
	private final List<Integer> mViewTypes = new ArrayList<Integer>();
	/**
	 * Gap between two neighbouring items, in pixels.
	 */
	protected int mSpacing;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public HorizontalAdapterView( Context context ) {
		super( context );
	}

	public HorizontalAdapterView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public HorizontalAdapterView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	public void setAdapter( T adapter ) {
		if ( mAdapter != null ) {
			mAdapter.unregisterDataSetObserver( mDataSetObserver );
		}
		mAdapter = adapter;
		if ( mAdapter != null ) {
			mAdapter.registerDataSetObserver( mDataSetObserver );
		}
		removeAllViewsInLayout();
		mViewTypes.clear();
		populate();
	}

	public T getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener( OnItemClickListener listener ) {
		mOnItemClickListener = listener;
	}

	/**
	 * Calls the item click listener, if any. Returns whether there was one.
	 */
	public boolean performItemClick( View view, int position, long id ) {
		if ( mOnItemClickListener != null ) {
			mOnItemClickListener.onItemClick( this, view, position, id );
			return true;
		}
		return false;
	}

	private void populate() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		List<View> views = new ArrayList<View>( count );
		List<Integer> types = new ArrayList<Integer>( count );
		for ( int i = 0; i < count; i++ ) {
			int type = mAdapter.getItemViewType( i );
			View convertView = null;
			if ( i < getChildCount() && mViewTypes.get( i ) == type ) {
				convertView = getChildAt( i );
			}
			views.add( mAdapter.getView( i, convertView, this ) );
			types.add( type );
		}

		removeAllViewsInLayout();
		mViewTypes.clear();
		for ( int i = 0; i < count; i++ ) {
			final View child = views.get( i );
			final int position = i;
			child.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v ) {
					performItemClick( v, position, mAdapter.getItemId( position ) );
				}
			} );
			LayoutParams params = child.getLayoutParams();
			if ( params == null ) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout( child, i, params, true );
			mViewTypes.add( types.get( i ) );
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		int width = 0;
		int height = 0;
		int count = getChildCount();
		for ( int i = 0; i < count; i++ ) {
			View child = getChildAt( i );
			if ( child.getVisibility() == GONE ) {
				continue;
			}
			LayoutParams lp = child.getLayoutParams();
			child.measure( getChildMeasureSpec( widthMeasureSpec, paddingH, lp.width ),
					getChildMeasureSpec( heightMeasureSpec, paddingV, lp.height ) );
			width += child.getMeasuredWidth();
			height = Math.max( height, child.getMeasuredHeight() );
		}
		if ( count > 1 ) {
			width += mSpacing * ( count - 1 );
		}
		width = Math.max( width + paddingH, getSuggestedMinimumWidth() );
		height = Math.max( height + paddingV, getSuggestedMinimumHeight() );
		setMeasuredDimension( resolveSize( width, widthMeasureSpec ), resolveSize( height, heightMeasureSpec ) );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		int count = getChildCount();
		int rowWidth = 0;
		for ( int i = 0; i < count; i++ ) {
			View child = getChildAt( i );
			if ( child.getVisibility() != GONE ) {
				rowWidth += child.getMeasuredWidth() + ( i > 0 ? mSpacing : 0 );
			}
		}
		int available = r - l - getPaddingLeft() - getPaddingRight();
		int x = getPaddingLeft() + Math.max( 0, ( available - rowWidth ) / 2 );
		int y = getPaddingTop();
		for ( int i = 0; i < count; i++ ) {
			View child = getChildAt( i );
			if ( child.getVisibility() == GONE ) {
				continue;
			}
			child.layout( x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight() );
			x += child.getMeasuredWidth() + mSpacing;
		}
	}
}
