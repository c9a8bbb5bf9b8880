/*
 * Video variant of CameraFragment: it selects the video module index and sets up the shared
 * controls for recording. It shows the hold-to-record hint and the video confirm and progress
 * views, and hides the library button, all after the base view setup has run.
 */
package im.hipe.fragment;

import android.os.Bundle;
import android.view.View;

import im.hipe.R;
import im.hipe.camera.VideoModule;

public class VideoCameraFragment extends CameraFragment {

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvAction.setText(R.string.camera_hold_to_record);
		ivLibrary.setVisibility(View.INVISIBLE);
		vVideoYes.setVisibility(View.VISIBLE);
		vVideoProgress.setVisibility(View.VISIBLE);
	}

	@Override protected int getModuleIndex() {
		// The base class uses this index to choose its module; dontClearSavedVideosOnPause depends
		// on it giving a VideoModule.
		return VIDEO_MODULE_INDEX;
	}

	@Override protected void onActionClick() {
		super.onActionClick();
	}

	/**
	 * Casts the current module, so it assumes VIDEO_MODULE_INDEX makes a VideoModule.
	 */
	public void dontClearSavedVideosOnPause() {
		((VideoModule) mCurrentModule).dontClearSavedVideosOnPause();
	}

}
