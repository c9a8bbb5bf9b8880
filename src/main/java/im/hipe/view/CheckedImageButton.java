/*
 * Clicks flip the checked flag through toggle and setChecked. setChecked refreshes the drawable
 * state and calls the optional listener once for each real change. onCreateDrawableState then adds
 * state_checked to the drawable state while the flag is set.
 */
package im.hipe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import org.jetbrains.annotations.Nullable;

/**
 * An image button that toggles a checked state on click and shows it through state_checked, so a
 * selector drawable can draw both states.
 */
public class CheckedImageButton extends ImageButton implements Checkable {

    /**
     * This is merged into the drawable state while checked; its single entry is why
     * onCreateDrawableState asks the parent for exactly one extra slot.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    /**
     * Set while the listener runs. A setChecked made from inside the listener then changes the
     * state without calling the listener again.
     */
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckedImageButton(Context context) {
        super(context);
    }

    public CheckedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckedImageButton buttonView, boolean isChecked);
    }

    public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        // Toggles before super.performClick, so any OnClickListener that runs from it already sees
        // the new checked state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the value the button already has returns here, so the listener only hears actual
        // changes.
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        // Makes the view call onCreateDrawableState again, so a selector switches between its
        // checked and unchecked drawables.
        refreshDrawableState();
        if (mBroadcasting) {
            return;
        }
        mBroadcasting = true;
        try {
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        } finally {
            // Cleared in finally, so a listener that throws does not silence every later change.
            mBroadcasting = false;
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The + 1 reserves room for the one state_checked entry that mergeDrawableStates may add.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
