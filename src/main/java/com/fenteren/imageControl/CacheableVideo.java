package com.fenteren.imageControl;

import java.io.File;

/**
 * A video file on the device, as content. It holds only the path, so there is nothing to recycle;
 * it stays valid as long as the file exists.
 */
public class CacheableVideo implements CacheableContent {
	private final String mPath;
	private final String mKey;

	private int mDisplayingCount;
	private int mCacheCount;

	public CacheableVideo(String absoluteFilePath, String key) {
		mPath = absoluteFilePath;
		mKey = key;
	}

	/**
	 * The absolute path of the video file.
	 */
	public String getUri() {
		return mPath;
	}

	@Override
	public String getKey() {
		return mKey;
	}

	/**
	 * Only the path is held in memory; its characters are counted.
	 */
	@Override
	public int getMemorySize() {
		return mPath.length() * 2;
	}

	/**
	 * False once the file is gone, e.g. after the system cleared the disc cache.
	 */
	@Override
	public boolean hasValidContent() {
		return new File(mPath).exists();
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
		mDisplayingCount += beingUsed ? 1 : -1;
	}

	@Override
	public synchronized void setCached(boolean added) {
		mCacheCount += added ? 1 : -1;
	}

	@Override
	public void lockRecycle(boolean lock) {
	}

	@Override
	public String toString() {
		return "CacheableVideo{" +
				"mPath='" + mPath + '\'' +
				'}';
	}
}
