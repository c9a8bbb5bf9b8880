/*
 * Provides the text-entry panel of a parent ComposeFragment, reading its text when the view is
 * built and writing back text, typeface index and color in onStop, or only the text when the done
 * button is pressed. Input is capped at 80 characters, and each edit is mirrored into an
 * AutoResizeTextView, whose fitted size is then applied to the edit field. A tape of colors sets
 * the text color. Horizontal swipes, picked up by a GestureDetector and by a touch delegate that
 * forwards touches from a separate swipe area to the edit field, cycle through the typefaces.
 */
package im.hipe.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.HorizontalAdapterView;
import com.fenteren.libraries.view.TapeView;

import im.hipe.R;
import im.hipe.adapter.ColorsAdapter;
import im.hipe.utils.ComposeTypefaces;
import im.hipe.view.ComposeEditText;
import im.hipe.view.ViewCompat;

import org.jetbrains.annotations.NotNull;

public class ComposeTextFragment extends BaseComposeControlFragment implements TextWatcher
{
	public static final String TAG = "hipe.ComposeTextFragment";

	private static final int CHAR_LIMIT = 80;

	private AutoResizeTextView tvAutoResize;
	private ComposeEditText tvTextEdit;
	private int currentTypefaceIndex;
	private int mCurrentColor;
	private TapeView vColors;
	private ColorsAdapter mColorsAdapter;
	private int[] mColors;
	private TextView tvRemain;
	private GestureDetector.OnGestureListener mOnGestureListener;
	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCurrentColor = Color.WHITE;
		mColors = getResources().getIntArray(R.array.compose_colors);
		// The first entry of the color resource array is the starting color, so that array must
		// not be empty.
		mCurrentColor = mColors[0];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.compose_text, container, false);

		View bDone = v.findViewById(R.id.bDone);

		bDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				done();
			}

		});

		initTimerViews(v);

		vColors = (TapeView) v.findViewById(R.id.tapeColors);
		// Each int is boxed because the adapter is built from an Integer array.
		Integer[] colors = new Integer[mColors.length];
		for (int i = 0; i < mColors.length; i++)
		{
			colors[i] = Integer.valueOf(mColors[i]);
		}
		mColorsAdapter = new ColorsAdapter(getActivity(), colors);
		vColors.setAdapter(mColorsAdapter);
		vColors.setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(HorizontalAdapterView< ? > parent, View view, int position, long id)
			{
				onColorSelected(position);
			}
		});

		// Linear search for the current color; if none matches, currPosition ends at
		// mColors.length, so with 5 colors setSelected receives 5.
		int currPosition = 0;
		for(; currPosition < mColors.length; currPosition++)
		{
			if (mColors[currPosition] == mCurrentColor)
			{
				break;
			}
		}
		mColorsAdapter.setSelected(currPosition);

		tvAutoResize = (AutoResizeTextView) v.findViewById(R.id.tvAutoResize);

		tvTextEdit = (ComposeEditText) v.findViewById(R.id.tvTextEdit);
		tvTextEdit.requestFocus();
		tvTextEdit.setTextColor(mCurrentColor);
		tvTextEdit.addTextChangedListener(this);
		// The keyboard request runs on the UI thread 200 ms after the post, and getActivity() must
		// still be non-null when it does.
		tvTextEdit.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tvTextEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		} , 200);

		// Applies an index stored by setTypefaceIndex before the view existed, or 0 by default.
		tvTextEdit.setTypeface(ComposeTypefaces.getTypeface(getActivity(), currentTypefaceIndex));
		tvAutoResize.setTypeface(tvTextEdit.getTypeface());

		mOnGestureListener = new SwipeGestureListener();
		mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);

		final View vSwipeControl = v.findViewById(R.id.vSwipeControl);
		// The hit rect is only meaningful after layout, so the delegate is installed on the first
		// layout pass where tvTextEdit is set, and the listener then removes itself.
		vSwipeControl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				if (tvTextEdit != null)
				{
					ViewCompat.removeOnGlobalLayoutTree(vSwipeControl, this);
					Rect rect = new Rect();
					// getHitRect gives bounds in the parent's coordinates, which is what the touch
					// delegate compares events against.
					vSwipeControl.getHitRect(rect);
					TouchDelegate touchDelegate = new SwipeTouchDelegate(rect, tvTextEdit);
					vSwipeControl.setTouchDelegate(touchDelegate);
				}
			}
		});
		tvTextEdit.setGestureDetector(mGestureDetector);

		tvRemain = (TextView) v.findViewById(R.id.tvRemain);
		tvRemain.setText("");

		// Because the text watcher was added above, this setText runs onTextChanged, which
		// replaces the empty counter and sizes the text.
		CharSequence text = getComposeFragment().getText();
		tvTextEdit.setText(text);
		tvAutoResize.setText(text);

		// Puts the caret after the restored text.
		tvTextEdit.setSelection(tvTextEdit.getText().length());

		return v;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		CharSequence text = tvTextEdit.getText();
		getComposeFragment().setText(text);
		getComposeFragment().setTypefaceIndex(currentTypefaceIndex);
		// The color is read from the edit field's paint, so it reflects the last setTextColor
		// call.
		getComposeFragment().setTextColor(tvTextEdit.getPaint().getColor());

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvTextEdit.getWindowToken(), 0);
	}

	@Override
	public void onDestroyView()
	{
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvTextEdit.getWindowToken(), 0);

        super.onDestroyView();
	}

	public int getTypefaceIndex()
	{
		return currentTypefaceIndex;
	}

	/**
	 * Before onCreateView the index is only stored; once the views exist, both text views get the
	 * new typeface at once.
	 */
	public void setTypefaceIndex(int typefaceIndex)
	{
		currentTypefaceIndex = typefaceIndex;
		if (tvTextEdit != null)
		{
			Typeface typeface = ComposeTypefaces.getTypeface(getActivity(), currentTypefaceIndex);
			tvTextEdit.setTypeface(typeface);
			tvAutoResize.setTypeface(typeface);
		}
	}

	private void onColorSelected(int position)
	{
		// Updates the adapter highlight, the remembered color that onCreateView uses to find the
		// selected position, and the visible text color.
		int color = mColorsAdapter.getItem(position).intValue();
		mColorsAdapter.setSelected(position);
		mCurrentColor = color;
		tvTextEdit.setTextColor(color);
	}

	private void done()
	{
		CharSequence text = tvTextEdit.getText();
		getComposeFragment().setText(text);
		// Only the text is pushed here; the typeface and color reach the parent in onStop.
		getComposeFragment().showComposeControl();
	}

	private ComposeFragment getComposeFragment()
	{
		return (ComposeFragment) getParentFragment();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// DO NOTHING
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		Log.v(TAG, "onTextChanged: " + s);
		// Pasting 85 characters truncates to 80, and the setText call re-enters this method with
		// length 80, which takes the else branch and shows 0 remaining.
		if (s.length() > CHAR_LIMIT)
		{
			CharSequence cs = s.subSequence(0, CHAR_LIMIT);
			tvTextEdit.setText(cs);
			tvTextEdit.setSelection(CHAR_LIMIT);
		}
		else
		{
			if (s.length() == 0)
			{
				tvRemain.setVisibility(View.GONE);
			}
			else
			{
				tvRemain.setVisibility(View.VISIBLE);
				// With 30 characters typed the counter shows 50; an empty field hides it instead.
				int remain = CHAR_LIMIT - s.length();
				tvRemain.setText(String.valueOf(remain));
			}
			// The auto-resize view holds the same text so it can compute the fitted size that
			// resizeText copies back.
			tvAutoResize.setText(s);
			resizeText();
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// DO NOTHING
	}

	private void changeTypeface(boolean rightDirection)
	{
		Log.v(TAG, "changeTypeface: rightDirection = " + rightDirection);
		if (rightDirection) currentTypefaceIndex++;
		else currentTypefaceIndex--;
		// Wraps in both directions: with 4 typefaces, index 3 moving right becomes 0, and index 0
		// moving left becomes 3.
		if (currentTypefaceIndex >= ComposeTypefaces.size())
		{
			currentTypefaceIndex = 0;
		}
		else if (currentTypefaceIndex < 0)
		{
			currentTypefaceIndex = ComposeTypefaces.size() - 1;
		}
		Typeface typeface = ComposeTypefaces.getTypeface(getActivity(), currentTypefaceIndex);
		tvTextEdit.setTypeface(typeface);
		tvAutoResize.setTypeface(typeface);
		// A new typeface changes glyph widths, so the fitted size is computed again.
		resizeText();
	}

	/**
	 * Lets the auto-resize view fit the text and copies its text size to the
	 * edit field. The size is passed as COMPLEX_UNIT_PX because getTextSize
	 * returns pixels.
	 */
	private void resizeText()
	{
		float textSizeBefore = tvTextEdit.getTextSize();
		tvAutoResize.resizeText();
		tvTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvAutoResize.getTextSize());
		float textSizeAfter = tvAutoResize.getTextSize();
		Log.v(TAG, "resizeText: before = " + textSizeBefore + ", after = " + textSizeAfter);
	}

	/**
	 * Forwards touches that begin inside a given rectangle to a target view, and keeps forwarding
	 * later moves, the up event and a cancel while that target is still marked.
	 */
	private static class SwipeTouchDelegate extends TouchDelegate
	{
		private Rect mBounds;
		/**
		 * The bounds widened by the touch slop on every side, so small drift during a drag still
		 * counts as inside.
		 */
		private Rect mSlopBounds;

		private int mSlop;

		/**
		 * Set by a down event inside mBounds, and cleared only by a cancel event.
		 */
		private boolean mDelegateTargeted;
		private View mDelegateView;

		/**
		 * Constructor - provide the {@link View} and it's bounds
		 * 
		 * @param bounds Bounds of the view in it's parent container
		 * @param delegateView The view that will receive the {@link MotionEvent}s
		 */
		public SwipeTouchDelegate(Rect bounds, @NotNull View delegateView)
		{
			super(bounds, delegateView);

			mBounds = bounds;

			mSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
			mSlopBounds = new Rect(bounds);
			mSlopBounds.inset(-mSlop, -mSlop);

			mDelegateView = delegateView;
		}

		@Override
		public boolean onTouchEvent(@NotNull MotionEvent event)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();

			boolean sendToDelegate = false;
			boolean hit = true;
			boolean handled = false;

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (mBounds.contains(x, y))
					{
						mDelegateTargeted = true;
						sendToDelegate = true;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					// Moves and ups are forwarded only if the gesture was claimed by a down event
					// inside the bounds.
					sendToDelegate = mDelegateTargeted;
					if (sendToDelegate)
					{
						// Leaving the slop-widened area marks the event as a miss, and the event
						// is then still sent, but with an out-of-view location.
						if (!mSlopBounds.contains(x, y))
						{
							hit = false;
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					sendToDelegate = mDelegateTargeted;
					mDelegateTargeted = false;
					break;
			}

			if (sendToDelegate)
			{
				View delegateView = mDelegateView;

				if (!hit)
				{
					// Offset event coordinates to be outside the target view
					event.setLocation(-(mSlop * 2), -(mSlop * 2));
				}
				// Coordinates are passed as they are, apart from the miss case above; the return
				// value of the delegate becomes this method's result.
				handled = delegateView.dispatchTouchEvent(event);
			}

			return handled;
		}

	}

	/**
	 * Turns a horizontal scroll into a typeface change, at most once per touch-down.
	 */
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		/**
		 * Starts as UP, so a scroll with no preceding onDown cannot change the typeface.
		 */
		TouchMode mTouchMode = TouchMode.UP;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{

			boolean consume = false;

			// first check if this is a vertical scroll or
			// a horizontal scroll by comparing the X/Y values
			if (Math.abs(distanceY) > Math.abs(distanceX))
			{
				mTouchMode = TouchMode.UP;
			}
			else
			{
				// a horizontal scroll right after touch down switches the
				// typeface; the event is consumed
				if (mTouchMode == TouchMode.DOWN)
				{
					// A finger moving from x=300 to x=290 gives distanceX=10, so
					// changeTypeface(true) raises the index: a leftward drag moves forward through
					// the list.
					boolean leftDirection = distanceX > 0;
					changeTypeface(leftDirection);
				}

				// SCROLL blocks further changes until the next onDown, so one long drag switches
				// only one typeface.
				mTouchMode = TouchMode.SCROLL;
				consume = true;
			}

			return consume;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			mTouchMode = TouchMode.UP;
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			mTouchMode = TouchMode.DOWN;
			// Returning true reports the down event as handled, and DOWN arms the next horizontal
			// scroll.
			return true;
		}

	}

	/**
	 * Tracks how far the current gesture has gone, which the gesture listener uses to change the
	 * typeface once per touch.
	 */
	private static enum TouchMode
	{
		DOWN, SCROLL, UP
	};

}
