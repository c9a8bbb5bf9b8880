package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

/**
 * A BitmapDrawable that counts who shows and who caches it. Under
 * {@link ContentLruCache.RecyclePolicy#ALWAYS} its bitmap is recycled once both counts are zero
 * and recycling is not locked; after that {@link #hasValidContent()} is false.
 */
public class CacheableBitmapDrawable extends BitmapDrawable implements CacheableContent {
	private static final String TAG = "CacheableBitmapDrawable";

	/**
	 * Grace period before a bitmap that has been shown is recycled, so a view that detaches and
	 * attaches again (e.g. during a layout change) can still use it.
	 */
	private static final long RECYCLE_DELAY_MS = 2000L;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final String mUrl;
	private final String mKey;
	private final ContentLruCache.RecyclePolicy mRecyclePolicy;
	/**
	 * Taken once, so the cache sees the same size after the bitmap is recycled.
	 */
	private final int mMemorySize;

	private int mDisplayingCount;
	private int mCacheCount;
	private boolean mHasBeenDisplayed;
	private boolean mLockRecycle;
	private Runnable mCheckStateRunnable;

	public CacheableBitmapDrawable(String url, String key, Resources resources,
			@NotNull Bitmap bitmap, ContentLruCache.RecyclePolicy recyclePolicy) {
		super(resources, bitmap);
		mUrl = url;
		mKey = key;
		mRecyclePolicy = recyclePolicy;
		mMemorySize = bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public String getKey() {
		return mKey;
	}

	@Override
	public int getMemorySize() {
		return mMemorySize;
	}

	@Override
	public synchronized boolean hasValidContent() {
		final Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}

	@Override
	public synchronized boolean isBeingDisplayed() {
		return mDisplayingCount > 0;
	}

	@Override
	public synchronized boolean isReferencedByCache() {
		return mCacheCount > 0;
	}

	@Override
	public synchronized void setBeingUsed(boolean beingUsed) {
		if (beingUsed) {
			mDisplayingCount++;
			mHasBeenDisplayed = true;
		} else {
			mDisplayingCount--;
		}
		checkState(false);
	}

	@Override
	public synchronized void setCached(boolean added) {
		if (added) {
			mCacheCount++;
		} else {
			mCacheCount--;
		}
		checkState(false);
	}

	/**
	 * Unlocking does not recycle by itself; the next count change does.
	 */
	@Override
	public synchronized void lockRecycle(boolean lock) {
		mLockRecycle = lock;
	}

	/**
	 * A bitmap that has never been shown is recycled at once; one that has been shown only after
	 * {@link #RECYCLE_DELAY_MS}, by a re-check that skips the delay. Any count change cancels a
	 * pending re-check.
	 */
	private synchronized void checkState(boolean ignoreDisplayCheck) {
		if (mCheckStateRunnable != null) {
			sHandler.removeCallbacks(mCheckStateRunnable);
			mCheckStateRunnable = null;
		}
		if (mRecyclePolicy == ContentLruCache.RecyclePolicy.ALWAYS && !mLockRecycle
				&& mCacheCount <= 0 && mDisplayingCount <= 0 && hasValidContent()) {
			if (mHasBeenDisplayed && !ignoreDisplayCheck) {
				mCheckStateRunnable = new CheckStateRunnable(this);
				sHandler.postDelayed(mCheckStateRunnable, RECYCLE_DELAY_MS);
			} else {
				Log.v(TAG, "recycling bitmap of " + mUrl);
				getBitmap().recycle();
			}
		}
	}

	private static final class CheckStateRunnable extends WeakReferenceRunnable<CacheableBitmapDrawable> {
		CheckStateRunnable(CacheableBitmapDrawable drawable) {
			super(drawable);
		}

		@Override
		public void run(CacheableBitmapDrawable drawable) {
			drawable.checkState(true);
		}
	}

	@Override
	public String toString() {
		return "CacheableBitmapDrawable{" +
				"mUrl='" + mUrl + '\'' +
				", mDisplayingCount=" + mDisplayingCount +
				", mCacheCount=" + mCacheCount +
				'}';
	}
}
