package com.fenteren.imageControl;

import org.jetbrains.annotations.Nullable;

/**
 * Per-task loading options. Without any, a task is not copied to the disc cache unless it comes
 * from the network, and its disc cache file is named by the MD5 of its uri.
 */
public class DisplayImageOptions {
	private final boolean mCacheOnDisc;
	private final CacheNameGenerator mCacheNameGenerator;

	private DisplayImageOptions(Builder builder) {
		mCacheOnDisc = builder.mCacheOnDisc;
		mCacheNameGenerator = builder.mCacheNameGenerator;
	}

	/**
	 * True when content: uris and assets are first copied to the disc cache, so the generator
	 * always gets a file path. Network sources always go through the disc cache.
	 */
	public boolean isCacheOnDisc() {
		return mCacheOnDisc;
	}

	/**
	 * Null means the default naming, see {@link BitmapLruCache#transformUrlForDiskCacheKey}.
	 */
	@Nullable
	public CacheNameGenerator getCacheNameGenerator() {
		return mCacheNameGenerator;
	}

	public static class Builder {
		private boolean mCacheOnDisc;
		private CacheNameGenerator mCacheNameGenerator;

		public Builder cacheOnDisc() {
			mCacheOnDisc = true;
			return this;
		}

		public Builder setCacheNameGenerator(@Nullable CacheNameGenerator cacheNameGenerator) {
			mCacheNameGenerator = cacheNameGenerator;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
