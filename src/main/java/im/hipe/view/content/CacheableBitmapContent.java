/*
 * Wraps a CacheableBitmapDrawable in a DrawableContent so a bitmap can be drawn as content while
 * the cache bookkeeping is handed to the drawable. Each constructor either builds the drawable or
 * takes one, passes it to the wrapper base, then reads it back from the wrapped content. Memory
 * size, key, validity and every recycler call forward to that drawable, not to the counters
 * inherited from CacheableComposeContent.
 */
package im.hipe.view.content;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.ContentLruCache;

import org.jetbrains.annotations.NotNull;

public class CacheableBitmapContent extends CacheableContentWrapper {
    private static final String TAG = "hipe.CacheableBitmapContent";

    private final CacheableBitmapDrawable mDrawable;

    public CacheableBitmapContent(String url, String key, Resources res, Bitmap bitmap, ContentLruCache.RecyclePolicy policy) {
        // The helper is static because no part of this instance may be used before super returns.
        super(url, key, createDrawableContent(url, key, res, bitmap, policy));
        final DrawableContent content = (DrawableContent) getBaseContent();
        // Both casts rely on the wrapped DrawableContent returning the same
        // CacheableBitmapDrawable it was built with.
        mDrawable = (CacheableBitmapDrawable) content.getDrawable();
    }

    public CacheableBitmapContent(String url, String key, @NotNull final CacheableBitmapDrawable drawable) {
        super(url, key, new DrawableContent(drawable));
        final DrawableContent content = (DrawableContent) getBaseContent();
        mDrawable = (CacheableBitmapDrawable) content.getDrawable();
    }

    private static DrawableContent createDrawableContent(String url, String key, Resources res, Bitmap bitmap,
                                                         ContentLruCache.RecyclePolicy policy) {
        final CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(url, key, res, bitmap, policy);
        return new DrawableContent(drawable);
    }

    @Override
    public int getMemorySize() {
        return mDrawable.getMemorySize();
    }

    @Override
    public String getKey() {
        // Returns the drawable's key, not the key the compose base derived from the url.
        return mDrawable.getKey();
    }

    @Override
    public boolean hasValidContent() {
        return mDrawable.hasValidContent();
    }

    //<editor-fold desc="Recycler">

    @Override
    public boolean isBeingDisplayed() {
        return mDrawable.isBeingDisplayed();
    }

    @Override
    public boolean isReferencedByCache() {
        return mDrawable.isReferencedByCache();
    }

    @Override
    public void setBeingUsed(boolean beingUsed) {
        // The base onAttached and onDetached call this method, so display counting for bitmaps is
        // held by the drawable.
        mDrawable.setBeingUsed(beingUsed);
    }

    @Override
    public void setCached(boolean added) {
        mDrawable.setCached(added);
    }

    @Override
    public void lockRecycle(boolean lock) {
        mDrawable.lockRecycle(lock);
    }

    //</editor-fold>

}
