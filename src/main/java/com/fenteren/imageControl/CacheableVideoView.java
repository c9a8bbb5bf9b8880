package com.fenteren.imageControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView target of a VIDEO load task: the loaded file is opened for playback, which starts with
 * {@link #startVideo()}.
 */
public class CacheableVideoView extends VideoView implements CacheableView<CacheableVideo> {

	private CacheableVideo mVideo;

	public CacheableVideoView(Context context) {
		super(context);
	}

	public CacheableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheableVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null stops playback and forgets the video.
	 */
	@Override
	public void setCacheableContent(CacheableVideo video) {
		mVideo = video;
		if (video != null) {
			setVideoPath(video.getUri());
		} else {
			stopPlayback();
		}
	}

	@Override
	public void onContentSet(CacheableVideo video) {
		video.setBeingUsed(true);
	}

	@Override
	public void onContentUnset(CacheableVideo video) {
		video.setBeingUsed(false);
	}

	/**
	 * Always true: VideoView releases its player when its surface goes with the window; the file
	 * is opened again when the view comes back.
	 */
	@Override
	public boolean isFreeOnDetach() {
		return true;
	}

	@Override
	public void setFreeOnDetach(boolean freeOnDetach) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Starts or resumes the loaded video; does nothing before one has been loaded.
	 */
	public void startVideo() {
		if (mVideo != null) {
			start();
		}
	}

	public void pauseVideo() {
		pause();
	}
}
