package im.hipe.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import im.hipe.R;
import im.hipe.fragment.CameraFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the camera modules: the error dialog, camera and display orientation math,
 * preview size choice and media titles.
 */
public final class CameraUtil {

  /** Preview sizes whose aspect ratio differs from the wanted one by more than this are skipped. */
  private static final double ASPECT_TOLERANCE = 0.05;

  private CameraUtil() {
  }

  /**
   * Shows a dialog titled camera_error_title with the given message. Its only button, OK, calls
   * {@link CameraFragment#finishAfterError()}. Does nothing when the fragment is not attached.
   */
  public static void showErrorAndFinish(@NotNull final CameraFragment fragment, int msgResId) {
    Activity activity = fragment.getActivity();
    if (activity == null || activity.isFinishing()) {
      return;
    }
    new AlertDialog.Builder(activity)
        .setCancelable(false)
        .setTitle(R.string.camera_error_title)
        .setMessage(msgResId)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            fragment.finishAfterError();
          }
        })
        .show();
  }

  /**
   * Id of the first back-facing camera, else 0 (the first camera of any kind).
   */
  public static int getBackCameraId() {
    int count = Camera.getNumberOfCameras();
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < count; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        return i;
      }
    }
    return 0;
  }

  /** Rotation of the default display in degrees: 0, 90, 180 or 270. */
  @SuppressWarnings("deprecation")
  public static int getDisplayRotation(@NotNull Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    switch (wm.getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      default:
        return 0;
    }
  }

  /**
   * Clockwise angle for {@link Camera#setDisplayOrientation(int)} so that the preview stands
   * upright on a display turned by displayRotation degrees. The front camera's preview is
   * mirrored, so its angle is counted the other way.
   */
  public static int getDisplayOrientation(int displayRotation, int cameraId) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      int result = (info.orientation + displayRotation) % 360;
      return (360 - result) % 360;
    }
    return (info.orientation - displayRotation + 360) % 360;
  }

  /**
   * Clockwise angle that turns the camera's picture upright for a device held at orientation
   * degrees (a multiple of 90, see {@link #roundOrientation(int)}). It goes into
   * {@link Camera.Parameters#setRotation(int)} and MediaRecorder.setOrientationHint.
   */
  public static int getJpegRotation(int cameraId, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      return (info.orientation - orientation + 360) % 360;
    }
    return (info.orientation + orientation) % 360;
  }

  /**
   * Rounds a raw OrientationEventListener angle (0..359) to the nearest of 0, 90, 180 and 270.
   */
  public static int roundOrientation(int orientation) {
    return ((orientation + 45) / 90 * 90) % 360;
  }

  /**
   * The size whose width/height ratio is closest to targetRatio; among sizes within
   * ASPECT_TOLERANCE of it, the largest one that is no bigger than maxWidth x maxHeight.
   * Returns null for an empty list.
   */
  @Nullable
  public static Camera.Size getOptimalSize(@Nullable List<Camera.Size> sizes, double targetRatio,
      int maxWidth, int maxHeight) {
    if (sizes == null || sizes.isEmpty()) {
      return null;
    }
    Camera.Size closest = null;
    double closestDiff = Double.MAX_VALUE;
    for (Camera.Size size : sizes) {
      double diff = Math.abs((double) size.width / size.height - targetRatio);
      if (diff < closestDiff) {
        closest = size;
        closestDiff = diff;
      }
    }
    double closestRatio = (double) closest.width / closest.height;
    Camera.Size best = null;
    for (Camera.Size size : sizes) {
      double ratio = (double) size.width / size.height;
      if (Math.abs(ratio - closestRatio) > ASPECT_TOLERANCE
          || size.width > maxWidth || size.height > maxHeight) {
        continue;
      }
      if (best == null || size.width * size.height > best.width * best.height) {
        best = size;
      }
    }
    return best != null ? best : closest;
  }

  /**
   * A media title such as IMG_20140512_173005, from a SimpleDateFormat pattern held in the string
   * resource formatResId and the capture time.
   */
  @NotNull
  public static String createTitle(@NotNull Context context, int formatResId, long dateTaken) {
    SimpleDateFormat format = new SimpleDateFormat(context.getString(formatResId), Locale.US);
    return format.format(new Date(dateTaken));
  }
}
