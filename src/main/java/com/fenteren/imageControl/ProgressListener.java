package com.fenteren.imageControl;

/**
 * Told how far a download has got. Called on the loader thread, not the main thread.
 */
public interface ProgressListener {

	/**
	 * @param totalBytes -1 when the server does not say how long the data is
	 */
	void onProgress(long loadedBytes, long totalBytes);
}
