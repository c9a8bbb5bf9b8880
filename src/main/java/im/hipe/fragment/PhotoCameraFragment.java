/*
 * Camera screen for photos: reuses CameraFragment, picking the photo module index and labelling
 * the action button, while the action click keeps the base behaviour.
 */
package im.hipe.fragment;

import android.os.Bundle;
import android.view.View;

import im.hipe.R;

public class PhotoCameraFragment extends CameraFragment {

    public PhotoCameraFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAction.setText(R.string.camera_take_photo);
    }

    @Override
    protected int getModuleIndex() {
        return PHOTO_MODULE_INDEX;
    }

    @Override
    protected void onActionClick() {
        super.onActionClick();
    }
}
