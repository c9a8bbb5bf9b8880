package com.fenteren.imageControl;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The loader's two caches: content in memory ({@link ContentLruCache}, an eighth of the heap) and
 * loaded files in a folder of the app's cache directory. The disc cache has no size limit of its
 * own; the system clears the cache directory when storage runs low.
 */
public class BitmapLruCache {
	private static final String DISC_CACHE_DIR = "imageControl";

	private final ContentLruCache mMemoryCache;
	private final File mDiscCacheDir;

	public BitmapLruCache(Context context) {
		mMemoryCache = new ContentLruCache((int) (Runtime.getRuntime().maxMemory() / 8));
		mDiscCacheDir = new File(context.getCacheDir(), DISC_CACHE_DIR);
	}

	/**
	 * Disc cache name of a uri: the generator's name for it, or the MD5 of the uri when the
	 * generator is null.
	 */
	public static String transformUrlForDiskCacheKey(String url, @Nullable CacheNameGenerator generator) {
		return generator != null ? generator.generate(url) : Md5.encode(url);
	}

	/**
	 * Content that has lost its data is dropped from the cache and reported as missing. Main
	 * thread only.
	 */
	@Nullable
	public CacheableContent getFromMemory(String key) {
		final CacheableContent content = mMemoryCache.get(key);
		if (content != null && !content.hasValidContent()) {
			mMemoryCache.remove(key);
			return null;
		}
		return content;
	}

	/**
	 * Main thread only.
	 */
	public void putInMemory(String key, CacheableContent content) {
		mMemoryCache.putContent(key, content);
	}

	/**
	 * The disc cache file for a name; it may not exist yet. The folder is created on demand.
	 */
	public File getDiscFile(String name) {
		if (!mDiscCacheDir.isDirectory()) {
			mDiscCacheDir.mkdirs();
		}
		return new File(mDiscCacheDir, name);
	}
}
