/*
 * ViewPager whose swiping can be switched off. When not touchable, both touch methods return false
 * without calling the pager's own handling, so events are neither intercepted from children nor
 * used for paging.
 */
package im.hipe.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ComposeViewPager extends ViewPager {

    private boolean mIsTouchable = true;

    public ComposeViewPager(Context context) {
        super(context);
    }

    public ComposeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean isTouchable) {
        mIsTouchable = isTouchable;
    }

    public boolean isTouchable() {
        return mIsTouchable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit means the pager's own drag tracking sees no events while disabled.
        return mIsTouchable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mIsTouchable && super.onTouchEvent(ev);
    }
}
