package com.aretha.slidemenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import im.hipe.R;

/**
 * Stand-in for the SlideMenu widget library (package com.aretha.slidemenu), which no package
 * registry serves. Written from what the app uses: children tagged by the layout attribute
 * {@code layout_role} (content, primaryMenu, secondaryMenu), {@link #open(boolean, boolean)},
 * {@link #close(boolean)} and {@link #setEnabled(boolean)}. The attribute is declared in the
 * app's res/values/attrs_messages.xml, so it is read through the app's R.
 * <p>
 * The content fills the view. The primary menu lies under it at the left edge, the secondary
 * menu at the right edge, each as wide as its layout_width. Opening slides the content aside by
 * the menu's width; while a menu is open, a tap on the visible part of the content closes it.
 * Menus are hidden while closed, so they get no touches then. While disabled
 * ({@link View#setEnabled(boolean)}), {@link #open(boolean, boolean)} does nothing; an open menu
 * stays open until {@link #close(boolean)}.
 */
public class SlideMenu extends ViewGroup {

    /** Values of the layout_role attribute. */
    public static final int ROLE_CONTENT = 0;
    public static final int ROLE_PRIMARY_MENU = 1;
    public static final int ROLE_SECONDARY_MENU = 2;

    private static final int SLIDE_DURATION = 250;

    private boolean mIsOpen;

    /**
     * Set when a touch went down on the content while a menu was open; its up closes the menu.
     */
    private boolean mIsClosingTap;

    public SlideMenu(Context context) {
        this(context, null);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The content is drawn last, over the menus it slides off.
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Slides the content aside to show a menu. Does nothing while disabled or when that menu
     * is missing.
     *
     * @param isSlideLeft true moves the content left and shows the secondary menu (right edge);
     *                    false moves it right and shows the primary menu (left edge).
     * @param isAnimated  false jumps to the end position.
     */
    public void open(boolean isSlideLeft, boolean isAnimated) {
        final View content = getChildWithRole(ROLE_CONTENT);
        final View menu = getChildWithRole(isSlideLeft ? ROLE_SECONDARY_MENU : ROLE_PRIMARY_MENU);
        final View otherMenu = getChildWithRole(isSlideLeft ? ROLE_PRIMARY_MENU : ROLE_SECONDARY_MENU);
        if (!isEnabled() || content == null || menu == null) {
            return;
        }

        mIsOpen = true;
        if (otherMenu != null) {
            otherMenu.setVisibility(View.INVISIBLE);
        }
        menu.setVisibility(View.VISIBLE);

        final int width = menu.getMeasuredWidth();
        slideContent(content, isSlideLeft ? -width : width, isAnimated, null);
    }

    /**
     * Slides the content back over the menus.
     *
     * @param isAnimated false jumps to the end position.
     */
    public void close(boolean isAnimated) {
        final View content = getChildWithRole(ROLE_CONTENT);
        mIsOpen = false;
        if (content == null) {
            hideMenus();
            return;
        }

        slideContent(content, 0, isAnimated, new Runnable() {
            @Override
            public void run() {
                hideMenus();
            }
        });
    }

    private void slideContent(View content, float translationX, boolean isAnimated, Runnable endAction) {
        content.animate().cancel();
        if (isAnimated) {
            // The end action runs only if the slide is not cancelled by a later open or close.
            ViewPropertyAnimator animator = content.animate().translationX(translationX).setDuration(SLIDE_DURATION);
            if (endAction != null) {
                animator.withEndAction(endAction);
            }
        } else {
            content.setTranslationX(translationX);
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    private void hideMenus() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (getRole(child) != ROLE_CONTENT) {
                child.setVisibility(View.INVISIBLE);
            }
        }
    }

    private View getChildWithRole(int role) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (getRole(child) == role) {
                return child;
            }
        }
        return null;
    }

    private static int getRole(View child) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).role : ROLE_CONTENT;
    }

    private boolean isOnContent(MotionEvent ev) {
        final View content = getChildWithRole(ROLE_CONTENT);
        if (content == null) {
            return false;
        }
        final float left = content.getLeft() + content.getTranslationX();
        final float x = ev.getX();
        return x >= left && x < left + content.getWidth();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A menu added while closed stays hidden until it is opened.
        if (getRole(child) != ROLE_CONTENT && !mIsOpen) {
            child.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsOpen && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsClosingTap = mIsOpen && isOnContent(ev);
                return mIsClosingTap;
            case MotionEvent.ACTION_UP:
                if (mIsClosingTap) {
                    mIsClosingTap = false;
                    close(true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsClosingTap = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (getRole(child) == ROLE_CONTENT) {
                child.measure(exactWidth, exactHeight);
            } else {
                final int childWidth = getChildMeasureSpec(exactWidth, 0, child.getLayoutParams().width);
                child.measure(childWidth, exactHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            switch (getRole(child)) {
                case ROLE_PRIMARY_MENU:
                    child.layout(0, 0, child.getMeasuredWidth(), height);
                    break;
                case ROLE_SECONDARY_MENU:
                    child.layout(width - child.getMeasuredWidth(), 0, width, height);
                    break;
                default:
                    child.layout(0, 0, width, height);
                    break;
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        final View content = getChildWithRole(ROLE_CONTENT);
        final int contentIndex = content == null ? -1 : indexOfChild(content);
        if (contentIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return contentIndex;
        }
        return i < contentIndex ? i : i + 1;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Layout params of a child: its role (layout_role, content when not given) and size.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int role = ROLE_CONTENT;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.SlideMenu_Layout);
            role = a.getInt(R.styleable.SlideMenu_Layout_layout_role, ROLE_CONTENT);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                role = ((LayoutParams) source).role;
            }
        }
    }
}
