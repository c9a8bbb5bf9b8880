/*
 * Wraps a GifDecoder as cacheable content and frees the decoder once nothing caches or displays
 * it. Every change to the cache or display count runs a check; content never shown is recycled at
 * once, while shown content is rechecked after a delay on the main thread so a quick reattach can
 * keep it. Recycling marks the content invalid, and finalization frees a decoder that was not
 * recycled.
 */
package im.hipe.view.content;

import android.os.Handler;
import android.os.Looper;

import com.fenteren.imageControl.WeakReferenceRunnable;

import im.hipe.Constants;
import im.hipe.loader.GifDecoder;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class CacheableGifContent extends CacheableContentWrapper {
    private static final boolean DEBUG = false;
    private static final String TAG = "hipe.CacheableGifContent";

    /**
     * Counts of creations, delayed attempts and recycles; the code only ever increments them.
     */
    private static int mTryToRecycleCount = 0;
    private static int mRecycledCount = 0;
    private static int mCreatedCount = 0;

    /**
     * Bound to the main looper, so delayed rechecks run on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Random sRandom = new Random(System.currentTimeMillis());

    private GifDecoder mDecoder;
    private int mMemorySize;
    private boolean mIsValid = true;
    private boolean mLockRecycle = false;
    private boolean mHasBeenDisplayed = false;

    private Runnable mCheckStateRunnable;

    public CacheableGifContent(String url, String key, @NotNull GifDecoder decoder) {
        super(url, key, new GIFContent(decoder));
        mDecoder = decoder;
        // Read once, so the reported size stays the same after the decoder is recycled.
        mMemorySize = mDecoder.getMemorySize();

        mCreatedCount++;
    }

    @Override
    public void setCached(boolean added) {
        super.setCached(added);
        checkState();
    }

    @Override
    public void setBeingUsed(boolean beingUsed) {
        super.setBeingUsed(beingUsed);
        if (beingUsed) {
            mHasBeenDisplayed = true;
        }
        checkState();
    }

    @Override
    public int getMemorySize() {
        return mMemorySize;
    }

    @Override
    public boolean hasValidContent() {
        return mIsValid;
    }

    @Override
    public void lockRecycle(boolean lock) {
        // Setting the lock does not recheck; after unlocking, recycling waits for the next count
        // change.
        mLockRecycle = lock;
    }

    //<editor-fold desc="Recycler">

    private void checkState() {
        checkState(false);
    }

    /**
     * Example: a shown gif leaves its last cache, so both counts are 0 and a recheck is posted;
     * reattaching before the delay cancels it, otherwise the recheck passes true and recycles.
     * Each call first cancels any pending recheck.
     */
    private synchronized void checkState(boolean ignoreDisplayCheck) {
        cancelCheckStateCallback();
        if (!mLockRecycle && mCacheCount <= 0 && mDisplayingCount <= 0 && hasValidContent()) {
            if (mHasBeenDisplayed && !ignoreDisplayCheck) {
                mTryToRecycleCount++;
                // Content that has been shown is recycled later, by a re-check that skips this branch
                mCheckStateRunnable = new CheckStateRunnable(this);
                // Shown content gets a grace period. If it is reattached or recached in that
                // window, the next check cancels this runnable.
                sHandler.postDelayed(mCheckStateRunnable, Constants.UNUSED_DRAWABLE_RECYCLE_DELAY_MS);
            } else {
                mRecycledCount++;
                mDecoder.recycle();
                mIsValid = false;
            }
        }
    }

    private void cancelCheckStateCallback() {
        if (mCheckStateRunnable != null) {
            sHandler.removeCallbacks(mCheckStateRunnable);
            mCheckStateRunnable = null;
        }
    }

    /**
     * Static nested, so it carries no hidden reference to an outer instance.
     */
    private static final class CheckStateRunnable extends WeakReferenceRunnable<CacheableGifContent> {
        public CheckStateRunnable(CacheableGifContent object) {
            super(object);
        }

        @Override
        public void run(CacheableGifContent object) {
            object.checkState(true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (mIsValid) {
            mRecycledCount++;
            mDecoder.recycle();
        }
        super.finalize();
    }
}
