package com.fenteren.imageControl;

/**
 * Content kept by the loader's memory cache and shown by a {@link CacheableView}. Display and
 * cache references are counted separately; content may free its data once both are gone.
 */
public interface CacheableContent {

	/**
	 * Memory cache key, normally derived from the load task's uri.
	 */
	String getKey();

	/**
	 * Approximate size in bytes; it must stay the same while the content is cached.
	 */
	int getMemorySize();

	/**
	 * False once the content has freed its data and can no longer be drawn or played.
	 */
	boolean hasValidContent();

	boolean isBeingDisplayed();

	boolean isReferencedByCache();

	/**
	 * Counts one display reference up (true) or down (false); calls must be paired.
	 */
	void setBeingUsed(boolean beingUsed);

	/**
	 * Counts one cache reference up (true) or down (false); calls must be paired.
	 */
	void setCached(boolean added);

	/**
	 * While locked the content keeps its data even with no references.
	 */
	void lockRecycle(boolean lock);
}
