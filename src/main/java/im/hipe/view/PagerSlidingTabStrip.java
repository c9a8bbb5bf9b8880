/*
 * setViewPager makes the strip's own PageListener the pager's listener and builds one tab view per
 * page through notifyDataSetChanged, addTextTab or addIconTab, and addTab. While the pager
 * scrolls, PageListener stores the current page and its offset, scrolls the strip and forwards
 * each event to the delegate. onDraw reads the same stored position and offset to place the
 * indicator, then draws the underline and dividers. Colours, sizes and fonts are read once in the
 * constructor and applied when tabs are built.
 */
package im.hipe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.utils.TypefaceUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scrolling row of tabs for a ViewPager, with an indicator under the current tab that follows
 * the pager while it scrolls. A tab shows the page title, or an icon when the adapter is an
 * IconTabProvider that says so for that page. Tapping a tab selects its page. Pager events are
 * passed on to the listener given to setOnPageChangeListener, because the strip itself is the
 * pager's listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Implemented by an adapter whose pages can have an icon instead of a title.
     */
    public interface IconTabProvider {
        /**
         * Drawable resource id of the page's icon; only asked for pages where isIcon returned
         * true.
         */
        int getPageIconResId(int position);

        /**
         * Asked for each page, so one adapter can mix icon tabs and title tabs.
         */
        boolean isIcon(int position);
    }

    /**
     * Holds one tab view per page at the page's index; scrolling and drawing look tabs up here by
     * position.
     */
    private final LinearLayout mTabsContainer;
    private final PageListener mPageListener = new PageListener();
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private ViewPager mPager;

    /**
     * Page count when the tabs were last built; it stays 0 before setViewPager, so onDraw draws
     * nothing.
     */
    private int mTabCount;
    /**
     * Left-hand page while the pager scrolls; mCurrentPositionOffset is how far, from 0 to 1, it
     * has moved towards the next page.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    /**
     * Last x given to scrollTo, so repeated scrolls to the same place are skipped.
     */
    private int mLastScrollX;

    private final Paint mRectPaint;
    private final Paint mDividerPaint;

    /**
     * ARGB defaults used when the style sets nothing: an opaque grey indicator, with underline and
     * divider at 0x1A alpha, about 10% black.
     */
    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private int mDividerColor = 0x1A000000;
    /**
     * When true, each tab gets zero width and weight 1, so all tabs share the strip equally
     * instead of wrapping their content.
     */
    private boolean mShouldExpand = false;
    private boolean mTextAllCaps = true;
    /**
     * These sizes are in dp (the text size in sp) until the constructor converts them to pixels;
     * for example, 52 dp becomes 104 px at density 2.0.
     */
    private int mScrollOffset = 52;
    private int mIndicatorHeight = 3;
    /**
     * 0 means as wide as the tab; otherwise a bar of this width centred under the tab.
     */
    private int mIndicatorWidth = 0;
    private int mUnderlineHeight = 1;
    private int mDividerPadding = 12;
    private int mTabPadding = 16;
    private int mDividerWidth = 1;
    private int mTabTextSize = 14;
    private int mTabTextColor = 0xFF666666;
    /**
     * TypefaceUtils.TypefaceAttr value, or -1 to keep the platform font.
     */
    private int mTypeface = -1;
    private int mTextStyle = -1;
    /**
     * 0 means no background is set on the tabs.
     */
    private int mTabBackgroundResId = 0;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.PagerSlidingTabStripStyle);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Stretches the tab container to at least the strip's width, which the weights used with
        // mShouldExpand need in order to spread the tabs.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this is cleared, and the indicator, underline and
        // dividers are all drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mTabsContainer);

        // Converted before the attributes are read, because getDimensionPixelSize returns its
        // fallback as is, as pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScrollOffset, dm);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mIndicatorHeight, dm);
        mUnderlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mUnderlineHeight, dm);
        mDividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDividerPadding, dm);
        mTabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTabPadding, dm);
        mDividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDividerWidth, dm);
        mTabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTabTextSize, dm);

        // Values from the XML, then from the theme's default style attribute, then from the
        // PagerSlidingTabStrip style resource, override the converted defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip, defStyle,
                R.style.PagerSlidingTabStrip);
        mTabTextSize = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_android_textSize, mTabTextSize);
        mTabTextColor = a.getColor(R.styleable.PagerSlidingTabStrip_android_textColor, mTabTextColor);
        mTypeface = a.getInt(R.styleable.PagerSlidingTabStrip_typeface, mTypeface);
        mTextStyle = a.getInt(R.styleable.PagerSlidingTabStrip_textStyle, mTextStyle);
        mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, mIndicatorColor);
        mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, mUnderlineColor);
        mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, mDividerColor);
        mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, mIndicatorHeight);
        mIndicatorWidth = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorWidth, mIndicatorWidth);
        mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, mUnderlineHeight);
        mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, mDividerPadding);
        mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, mTabPadding);
        mScrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, mScrollOffset);
        mTabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, mTabBackgroundResId);
        mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, mShouldExpand);
        mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, mTextAllCaps);
        a.recycle();

        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.FILL);

        mDividerPaint = new Paint();
        mDividerPaint.setAntiAlias(true);
        // Dividers are drawn as lines, so this pixel width is their thickness.
        mDividerPaint.setStrokeWidth(mDividerWidth);
    }

    /**
     * Binds the strip to a pager that already has its adapter, and builds the tabs.
     */
    public void setViewPager(@NotNull ViewPager pager) {
        // notifyDataSetChanged reads the adapter at once, so a pager without one is rejected here.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mPager = pager;
        // Replaces any listener already on the pager; code that wants page events passes its
        // listener to setOnPageChangeListener instead.
        pager.setOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(@Nullable ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter. Does nothing before setViewPager.
     */
    public void notifyDataSetChanged() {
        if (mPager == null) {
            return;
        }
        // Old tabs are dropped and rebuilt, so titles, icons and click targets match the adapter
        // as it is now.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        mTabCount = adapter.getCount();
        for (int i = 0; i < mTabCount; i++) {
            if (adapter instanceof IconTabProvider && ((IconTabProvider) adapter).isIcon(i)) {
                addIconTab(i, ((IconTabProvider) adapter).getPageIconResId(i));
            } else {
                CharSequence title = adapter.getPageTitle(i);
                // A null title gives an empty tab.
                addTextTab(i, title == null ? "" : title.toString());
            }
        }

        // Tab positions are only known after layout. Scrolling to the current tab therefore waits
        // for the next global layout, and the listener removes itself so it runs only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewCompat.removeOnGlobalLayoutTree(PagerSlidingTabStrip.this, this);
                if (mPager != null) {
                    mCurrentPosition = mPager.getCurrentItem();
                    scrollToChild(mCurrentPosition, 0);
                }
            }
        });
        // Clamped to the last tab until the layout callback reads the pager again. For example,
        // current item 5 with 3 tabs gives 2. With 0 tabs it gives 0, and onDraw's mTabCount check
        // skips drawing.
        mCurrentPosition = Math.min(mPager.getCurrentItem(), Math.max(0, mTabCount - 1));
        // Reset so the indicator sits fully under one tab rather than between two.
        mCurrentPositionOffset = 0f;
        invalidate();
    }

    private void addTextTab(int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        // mTabTextSize is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled as sp a
        // second time.
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
        tab.setTextColor(mTabTextColor);
        tab.setAllCaps(mTextAllCaps);
        // -1 leaves the TextView's default font.
        if (mTypeface >= 0) {
            TypefaceUtils.setTypefaceFromAttrs(tab, mTypeface, mTextStyle);
        }
        addTab(position, tab);
    }

    private void addIconTab(int position, int resId) {
        ImageView tab = new ImageView(getContext());
        tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        tab.setImageResource(resId);
        addTab(position, tab);
    }

    private void addTab(final int position, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection made here comes back through PageListener, which moves the
                // indicator and the scroll.
                mPager.setCurrentItem(position);
            }
        });
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        if (mTabBackgroundResId != 0) {
            tab.setBackgroundResource(mTabBackgroundResId);
        }
        // Height matches the strip so the whole strip height is the tap area and the
        // bottom-aligned indicator lines up with the tab.
        LinearLayout.LayoutParams params = mShouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mTabsContainer.addView(tab, position, params);
    }

    /**
     * Scrolls so the tab at the position (moved on by offset pixels) sits mScrollOffset from the
     * left edge; the first tab stays at the edge.
     */
    private void scrollToChild(int position, int offset) {
        // Skips positions whose tab has not been built, such as before setViewPager or after the
        // adapter grew without a rebuild.
        if (mTabCount == 0 || position >= mTabsContainer.getChildCount()) {
            return;
        }
        int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
        // Only the first tab at rest skips the margin, keeping the strip at x 0. For example, a
        // tab left of 300 with offset 50 and a margin of 104 scrolls to 246.
        if (position > 0 || offset > 0) {
            newScrollX -= mScrollOffset;
        }
        // The scroll runs on every pager scroll frame, so an unchanged target costs nothing.
        if (newScrollX != mLastScrollX) {
            mLastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No tabs, or a position with no tab view, means nothing to draw under.
        if (isInEditMode() || mTabCount == 0 || mCurrentPosition >= mTabsContainer.getChildCount()) {
            return;
        }
        final int height = getHeight();

        // Indicator under the current tab, sliding towards the next one while the pager scrolls.
        View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Linear blend towards the next tab. For example, with an offset of 0.25, a current tab
        // spanning 0 to 100 and a next tab spanning 100 to 220, the indicator spans 25 to 130.
        if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
            View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
            lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
            lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
        }
        // A fixed width keeps the blended centre. For example, a width of 40 around a centre of
        // 77.5 spans 57.5 to 97.5.
        if (mIndicatorWidth > 0) {
            float center = (lineLeft + lineRight) / 2;
            lineLeft = center - mIndicatorWidth / 2f;
            lineRight = center + mIndicatorWidth / 2f;
        }
        mRectPaint.setColor(mIndicatorColor);
        canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);

        // Underline across the whole strip.
        mRectPaint.setColor(mUnderlineColor);
        // Drawn after the indicator, so where the two overlap at the bottom the underline lies on
        // top. Its width is the container's, so it covers tabs scrolled out of view.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        // Dividers between the tabs.
        mDividerPaint.setColor(mDividerColor);
        // One divider at the right edge of every tab except the last, inset by mDividerPadding
        // from the top and bottom.
        for (int i = 0; i < mTabCount - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions past the built tabs do not move the strip but still reach the delegate.
            if (position < mTabsContainer.getChildCount()) {
                mCurrentPosition = position;
                mCurrentPositionOffset = positionOffset;
                // The scroll follows the same fraction of the current tab's width; for example, an
                // offset of 0.5 on a 200 px tab aims 100 px past its left edge.
                scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Once scrolling stops, the strip snaps to the selected page with no partial
                // offset.
                scrollToChild(mPager.getCurrentItem(), 0);
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only forwarded; the indicator follows the pager through onPageScrolled.
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }
    }
}
