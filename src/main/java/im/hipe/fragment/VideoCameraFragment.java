package im.hipe.fragment;

import android.os.Bundle;
import android.view.View;

import im.hipe.R;
import im.hipe.camera.VideoModule;

/**
 * Camera screen in video mode. The action label prompts hold-to-record, and the library button is
 * hidden.
 */
public class VideoCameraFragment extends CameraFragment {

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvAction.setText(R.string.camera_hold_to_record);
		ivLibrary.setVisibility(View.INVISIBLE);
		vVideoYes.setVisibility(View.VISIBLE);
		vVideoProgress.setVisibility(View.VISIBLE);
	}

	@Override protected int getModuleIndex() {
		return 1;
	}

	@Override protected void onActionClick() {
		super.onActionClick();
	}

	/**
	 * Casts the current module, so it assumes module index 1 is a VideoModule.
	 */
	public void dontClearSavedVideosOnPause() {
		((VideoModule) mCurrentModule).dontClearSavedVideosOnPause();
	}

}
