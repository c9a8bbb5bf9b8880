/*
 * Gives cacheable content a url, a cache key and two reference counts: how many times it is being
 * displayed and how many caches hold it. Attaching to a ContentView counts as one display and
 * detaching removes one, both through setBeingUsed, so subclasses that override it see those
 * events too.
 */
package im.hipe.view.content;

import com.fenteren.imageControl.BitmapLruCache;
import com.fenteren.imageControl.CacheableContent;

import im.hipe.view.ContentView;

public abstract class CacheableComposeContent extends Content implements CacheableContent {
    private final String mUrl;
    private final String mKey;

    protected int mDisplayingCount;
    protected int mCacheCount;

    protected CacheableComposeContent(String url, String key) {
        super();
        mUrl = url;
        // A null key is derived from the url through the disk-cache key transform.
        mKey = key != null ? key : BitmapLruCache.transformUrlForDiskCacheKey(url, null);
        mDisplayingCount = 0;
        mCacheCount = 0;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public boolean isBeingDisplayed() {
        return mDisplayingCount > 0;
    }

    @Override
    public boolean isReferencedByCache() {
        return mCacheCount > 0;
    }

    /**
     * The counts have no floor, so an unmatched false call drives them below zero; the checks
     * treat anything not above zero as unused.
     */
    @Override
    public void setBeingUsed(boolean beingUsed) {
        if (beingUsed) {
            mDisplayingCount++;
        } else {
            mDisplayingCount--;
        }
    }

    @Override
    public void setCached(boolean added) {
        if (added) {
            mCacheCount++;
        } else {
            mCacheCount--;
        }
    }

    @Override
    public void onAttached(final ContentView parent) {
        super.onAttached(parent);
        setBeingUsed(true);
    }

    @Override
    public void onDetached(ContentView parent) {
        super.onDetached(parent);
        setBeingUsed(false);
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "mUrl='" + mUrl + '\'' +
                '}';
    }
}
