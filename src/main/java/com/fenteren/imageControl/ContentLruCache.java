package com.fenteren.imageControl;

import android.util.LruCache;

/**
 * Memory cache of content by key, limited by the sum of {@link CacheableContent#getMemorySize()}.
 * Each entry holds one cache reference on its content (setCached(true) when added, false when
 * evicted, replaced or removed). Use only from the main thread.
 */
public class ContentLruCache extends LruCache<String, CacheableContent> {

	/**
	 * When content may free its data explicitly.
	 */
	public enum RecyclePolicy {
		/**
		 * Freed as soon as it is neither cached nor displayed; content that has been displayed
		 * gets a short grace period first.
		 */
		ALWAYS
	}

	public ContentLruCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	/**
	 * Adds the content under the key; adding the content already there only marks it as recently
	 * used.
	 */
	public void putContent(String key, CacheableContent content) {
		if (get(key) == content) {
			return;
		}
		content.setCached(true);
		put(key, content);
	}

	@Override
	protected int sizeOf(String key, CacheableContent value) {
		return value.getMemorySize();
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, CacheableContent oldValue,
			CacheableContent newValue) {
		if (oldValue != newValue) {
			oldValue.setCached(false);
		}
	}
}
