package im.hipe.camera;

import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import im.hipe.R;
import im.hipe.fragment.CameraFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Takes still pictures: a tap on vShutter (or the camera key) takes a JPEG, MediaSaveService
 * saves it into the MediaStore, and its URI goes to CameraFragment.notifyNewMedia. Swiping is
 * off and the progress is shown from the tap until the picture is saved.
 */
public class PhotoModule extends CameraModule implements MediaSaveService.Listener {
  private static final String TAG = "hipe.PhotoModule";

  /** The app cuts pictures to 640x960, so a bigger capture is not needed. */
  private static final int MIN_PICTURE_LONG_SIDE = 960;
  private static final int MIN_PICTURE_SHORT_SIDE = 640;
  private static final int MAX_PREVIEW_WIDTH = 1920;
  private static final int MAX_PREVIEW_HEIGHT = 1080;

  private View vShutter;
  /** From the shutter tap until the picture is saved (or the capture is dropped). */
  private boolean mCapturing;
  /** From takePicture until its JPEG arrives. */
  private boolean mWaitingForPicture;

  @Override
  public void init(@NotNull CameraFragment fragment, @NotNull View root) {
    super.init(fragment, root);
    vShutter = root.findViewById(R.id.vShutter);
    vShutter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        capture();
      }
    });
  }

  @Override
  public void onMediaSaveServiceConnected(@NotNull MediaSaveService service) {
    service.setListener(this);
  }

  @Override
  public void onQueueStatus(boolean full) {
    vShutter.setEnabled(!full);
    // The shutter is a plain colour, so a disabled one is shown faded.
    vShutter.setAlpha(full ? 0.5f : 1f);
  }

  @Override
  public void onPauseCamera() {
    if (mWaitingForPicture) {
      // A released camera delivers no picture.
      mWaitingForPicture = false;
      endCapture();
    }
    super.onPauseCamera();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_CAMERA) {
      if (event.getRepeatCount() == 0) {
        capture();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return keyCode == KeyEvent.KEYCODE_CAMERA;
  }

  @Override
  protected void setUpParameters(@NotNull Camera.Parameters parameters) {
    Camera.Size pictureSize = choosePictureSize(parameters.getSupportedPictureSizes());
    if (pictureSize != null) {
      parameters.setPictureSize(pictureSize.width, pictureSize.height);
    }
    Camera.Size picture = parameters.getPictureSize();
    Camera.Size previewSize = CameraUtil.getOptimalSize(parameters.getSupportedPreviewSizes(),
        (double) picture.width / picture.height, MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
    if (previewSize != null) {
      parameters.setPreviewSize(previewSize.width, previewSize.height);
    }
    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null
        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }
  }

  /**
   * The smallest size that still covers 960x640 in either orientation, else the largest one.
   */
  @Nullable
  private static Camera.Size choosePictureSize(@Nullable List<Camera.Size> sizes) {
    if (sizes == null) {
      return null;
    }
    Camera.Size smallestCovering = null;
    Camera.Size largest = null;
    for (Camera.Size size : sizes) {
      int area = size.width * size.height;
      if (largest == null || area > largest.width * largest.height) {
        largest = size;
      }
      boolean covers = Math.max(size.width, size.height) >= MIN_PICTURE_LONG_SIDE
          && Math.min(size.width, size.height) >= MIN_PICTURE_SHORT_SIDE;
      if (covers && (smallestCovering == null
          || area < smallestCovering.width * smallestCovering.height)) {
        smallestCovering = size;
      }
    }
    return smallestCovering != null ? smallestCovering : largest;
  }

  /**
   * Takes a picture if the preview runs, no other capture is under way, the save service is
   * bound and not full, and there is storage space.
   */
  private void capture() {
    MediaSaveService service = mFragment.getMediaSaveService();
    if (mCamera == null || !mPreviewing || mCapturing || service == null
        || service.isQueueFull()) {
      return;
    }
    if (mFragment.getStorageSpaceBytes() <= CameraStorage.LOW_STORAGE_THRESHOLD_BYTES) {
      Log.i(TAG, "Not enough space or storage not ready. remaining="
          + mFragment.getStorageSpaceBytes());
      return;
    }
    mCapturing = true;
    mFragment.setSwipingEnabled(false);
    mFragment.showProgress();

    Camera.Parameters parameters = mCamera.getParameters();
    parameters.setRotation(CameraUtil.getJpegRotation(mCameraId, mOrientation));
    mCamera.setParameters(parameters);
    // The preview stops with the capture; the callback may come before takePicture returns.
    mPreviewing = false;
    mWaitingForPicture = true;
    mCamera.takePicture(null, null, new JpegPictureCallback(System.currentTimeMillis()));
  }

  private void endCapture() {
    mCapturing = false;
    if (mFragment.getActivity() != null) {
      mFragment.hideProgress();
      mFragment.setSwipingEnabled(true);
    }
  }

  private final class JpegPictureCallback implements Camera.PictureCallback {
    private final long mDateTaken;

    JpegPictureCallback(long dateTaken) {
      mDateTaken = dateTaken;
    }

    @Override
    public void onPictureTaken(byte[] jpeg, Camera camera) {
      if (!mWaitingForPicture) {
        return;
      }
      mWaitingForPicture = false;
      startPreview();

      MediaSaveService service = mFragment.getMediaSaveService();
      if (service == null) {
        Log.w(TAG, "Picture dropped: MediaSaveService is not bound");
        endCapture();
        return;
      }
      String title = CameraUtil.createTitle(mFragment.getActivity(),
          R.string.image_file_name_format, mDateTaken);
      service.addImage(jpeg, title, mDateTaken, mOnMediaSavedListener);
    }
  }

  private final MediaSaveService.OnMediaSavedListener mOnMediaSavedListener =
      new MediaSaveService.OnMediaSavedListener() {
        @Override
        public void onMediaSaved(@Nullable Uri uri) {
          endCapture();
          if (mFragment.getActivity() == null) {
            return;
          }
          mFragment.updateStorageSpaceAndHint();
          if (uri != null) {
            mFragment.notifyNewMedia(uri);
          } else {
            Toast.makeText(mFragment.getActivity(), R.string.camera_save_failed,
                Toast.LENGTH_SHORT).show();
          }
        }
      };
}
