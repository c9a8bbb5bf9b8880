package im.hipe.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.hipe.R;
import im.hipe.fragment.CameraFragment;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One capture mode shown by CameraFragment. This base owns the camera device and its preview:
 * init puts a preview surface into lPreview, onResumeCamera opens the back camera and starts the
 * preview as soon as that surface exists, onPauseCamera releases the camera. Subclasses choose the
 * camera parameters and add the capture controls. Everything runs on the main thread.
 */
public abstract class CameraModule implements SurfaceHolder.Callback {
  private static final String TAG = "hipe.CameraModule";

  /** After the last user interaction the screen is kept on this long. */
  private static final long SCREEN_DELAY_MS = 2 * 60 * 1000;
  private static final int REQUEST_PERMISSIONS = 1;

  protected CameraFragment mFragment;
  /** The open camera, null while the module is paused or the camera could not be opened. */
  protected Camera mCamera;
  protected int mCameraId;
  /** Device orientation rounded to 0, 90, 180 or 270 degrees. */
  protected int mOrientation;
  protected boolean mPreviewing;

  private PreviewSurfaceView vPreview;
  private boolean mSurfaceReady;
  private boolean mPermissionsRequested;
  private final Handler mHandler = new Handler();
  private final Runnable mClearScreenOn = new Runnable() {
    @Override
    public void run() {
      vPreview.setKeepScreenOn(false);
    }
  };

  /**
   * Called once from the fragment's onCreateView; root is the inflated camera layout.
   */
  public void init(@NotNull CameraFragment fragment, @NotNull View root) {
    mFragment = fragment;
    mCameraId = CameraUtil.getBackCameraId();
    FrameLayout lPreview = (FrameLayout) root.findViewById(R.id.lPreview);
    vPreview = new PreviewSurfaceView(root.getContext());
    lPreview.addView(vPreview, 0, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    vPreview.getHolder().addCallback(this);
  }

  /**
   * Opens the camera and starts its preview. On API 23+ the missing runtime permissions are asked
   * for first, once; the camera then opens when the fragment resumes after the permission dialog.
   */
  public void onResumeCamera() {
    if (mCamera != null || requestPermissionsIfNeeded()) {
      return;
    }
    mCamera = CameraManager.instance().cameraOpen(mFragment.getActivity(), mCameraId,
        mFragment.getCameraOpenErrorCallback());
    if (mCamera == null) {
      return;
    }
    Camera.Parameters parameters = mCamera.getParameters();
    setUpParameters(parameters);
    mCamera.setParameters(parameters);
    Camera.Size previewSize = parameters.getPreviewSize();
    vPreview.setPreviewSize(previewSize.width, previewSize.height);
    updateDisplayOrientation();
    startPreview();
    keepScreenOnAwhile();
    mFragment.updateStorageSpaceAndHint();
  }

  /** Releases the camera. */
  public void onPauseCamera() {
    mHandler.removeCallbacks(mClearScreenOn);
    vPreview.setKeepScreenOn(false);
    closeCamera();
  }

  /**
   * @param orientation device angle in degrees from OrientationEventListener (0..359)
   */
  public void onOrientationChanged(int orientation) {
    mOrientation = CameraUtil.roundOrientation(orientation);
  }

  public void onConfigurationChanged(Configuration config) {
    if (mCamera != null) {
      updateDisplayOrientation();
    }
  }

  public void onDestroy() {
    mHandler.removeCallbacks(mClearScreenOn);
  }

  /** Returns true when the module consumed Back. */
  public boolean onBackPressed() {
    return false;
  }

  /** Returns true when the module handled the key. */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  /** Returns true when the module handled the key. */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }

  /** Keeps the screen on for a while after each touch or key. */
  public void onUserInteraction() {
    if (mCamera != null) {
      keepScreenOnAwhile();
    }
  }

  /** The fragment has bound MediaSaveService. */
  public void onMediaSaveServiceConnected(@NotNull MediaSaveService service) {
  }

  /**
   * Chooses picture or preview size, focus mode and so on. Called with the open camera's
   * parameters before they are applied.
   */
  protected abstract void setUpParameters(@NotNull Camera.Parameters parameters);

  /** Runtime permissions (API 23+) the module needs. */
  @NotNull
  protected List<String> getRequiredPermissions() {
    List<String> permissions = new ArrayList<String>();
    permissions.add(Manifest.permission.CAMERA);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // Before scoped storage MediaSaveService writes into the camera folder by path.
      permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    return permissions;
  }

  @NotNull
  protected SurfaceHolder getPreviewHolder() {
    return vPreview.getHolder();
  }

  protected void startPreview() {
    if (mCamera == null || !mSurfaceReady || mPreviewing) {
      return;
    }
    try {
      mCamera.setPreviewDisplay(vPreview.getHolder());
      mCamera.startPreview();
      mPreviewing = true;
    } catch (IOException e) {
      Log.e(TAG, "Fail to start preview", e);
    }
  }

  protected void stopPreview() {
    if (mCamera != null && mPreviewing) {
      mCamera.stopPreview();
    }
    mPreviewing = false;
  }

  /** Stops the preview and releases the camera. */
  protected void closeCamera() {
    if (mCamera != null) {
      stopPreview();
      mCamera.release();
      mCamera = null;
    }
  }

  /** Keeps the screen on until SCREEN_DELAY_MS after now. */
  protected void keepScreenOnAwhile() {
    mHandler.removeCallbacks(mClearScreenOn);
    vPreview.setKeepScreenOn(true);
    mHandler.postDelayed(mClearScreenOn, SCREEN_DELAY_MS);
  }

  /** Keeps the screen on until keepScreenOnAwhile() is called, e.g. while recording. */
  protected void keepScreenOn() {
    mHandler.removeCallbacks(mClearScreenOn);
    vPreview.setKeepScreenOn(true);
  }

  private void updateDisplayOrientation() {
    int displayOrientation = CameraUtil.getDisplayOrientation(
        CameraUtil.getDisplayRotation(mFragment.getActivity()), mCameraId);
    mCamera.setDisplayOrientation(displayOrientation);
    vPreview.setDisplayOrientation(displayOrientation);
  }

  /**
   * Asks for the permissions of getRequiredPermissions() that are not granted, only the first
   * time. Returns true when it asked, i.e. the camera must not be opened now.
   */
  private boolean requestPermissionsIfNeeded() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mPermissionsRequested) {
      return false;
    }
    Activity activity = mFragment.getActivity();
    List<String> missing = new ArrayList<String>();
    for (String permission : getRequiredPermissions()) {
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (missing.isEmpty()) {
      return false;
    }
    mPermissionsRequested = true;
    activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
    return true;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mSurfaceReady = true;
    startPreview();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    mSurfaceReady = false;
    stopPreview();
  }

  /**
   * Shows the preview at its own aspect ratio, as large as fits into the space it is given.
   */
  private static class PreviewSurfaceView extends SurfaceView {
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mDisplayOrientation;

    PreviewSurfaceView(Context context) {
      super(context);
    }

    /** Size of the camera frames, in the camera's own (unturned) orientation. */
    void setPreviewSize(int width, int height) {
      mPreviewWidth = width;
      mPreviewHeight = height;
      requestLayout();
    }

    void setDisplayOrientation(int degrees) {
      mDisplayOrientation = degrees;
      requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      if (mPreviewWidth <= 0 || mPreviewHeight <= 0 || width <= 0 || height <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      // A preview turned by 90 or 270 degrees shows its height across.
      double ratio = (mDisplayOrientation % 180 == 0)
          ? (double) mPreviewWidth / mPreviewHeight
          : (double) mPreviewHeight / mPreviewWidth;
      if (width > height * ratio) {
        width = (int) (height * ratio + 0.5);
      } else {
        height = (int) (width / ratio + 0.5);
      }
      setMeasuredDimension(width, height);
    }
  }
}
