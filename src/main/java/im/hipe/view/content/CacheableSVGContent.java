/*
 * Wraps an SVGDrawable as cacheable content that always stays valid but drops the drawable's cache
 * whenever nothing displays or caches it and recycling is not locked.
 */
package im.hipe.view.content;

import im.hipe.svg.SVGDrawable;

import org.jetbrains.annotations.NotNull;

public class CacheableSVGContent extends CacheableContentWrapper {
    private final SVGDrawable mDrawable;

    private boolean mIsRecycleLocked = false;

    public CacheableSVGContent(String url, String key, @NotNull SVGDrawable drawable) {
        super(url, key, new DrawableContent(drawable));
        mDrawable = drawable;
        // Turns canvas edition off on the wrapped DrawableContent.
        setUsingCanvasEdition(false);
    }

    @Override
    public int getMemorySize() {
        return mDrawable.getMemorySize();
    }

    @Override
    public boolean hasValidContent() {
        return true;
    }

    @Override
    public void lockRecycle(boolean lock) {
        mIsRecycleLocked = lock;
    }

    //<editor-fold desc="Recycler">

    @Override
    public void setCached(boolean added) {
        super.setCached(added);
        checkState();
    }

    @Override
    public void setBeingUsed(boolean beingUsed) {
        super.setBeingUsed(beingUsed);
        checkState();
    }

    private void checkState() {
        // Unlike the gif version there is no delay, and the drop repeats on every count change
        // while unused.
        if (!mIsRecycleLocked && mDisplayingCount <= 0 && mCacheCount <= 0) {
            mDrawable.recycleCache();
        }
    }

    //</editor-fold>

    @Override
    protected void finalize() throws Throwable {
        // Drops the cache once more when collected, whatever the counts are.
        mDrawable.recycleCache();
        super.finalize();
    }
}
