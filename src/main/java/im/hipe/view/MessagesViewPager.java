/*
 * A VerticalViewPager whose touch handling can be turned off: while not touchable it neither
 * intercepts nor consumes events, so touches pass on to its children or parent.
 */
package im.hipe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MessagesViewPager extends VerticalViewPager {

    private boolean mIsTouchable = true;

    public MessagesViewPager(Context context) {
        super(context);
    }

    public MessagesViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean touchable) {
        mIsTouchable = touchable;
    }

    public boolean isTouchable() {
        return mIsTouchable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the superclass never sees the event while touches are
        // disabled.
        return mIsTouchable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mIsTouchable && super.onTouchEvent(ev);
    }
}
