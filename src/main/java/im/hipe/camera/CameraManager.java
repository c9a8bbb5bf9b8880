package im.hipe.camera;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/**
 * Opens and reconnects {@link Camera} devices for the camera modules. Failures are not thrown but
 * reported to a {@link CameraOpenErrorCallback}; CameraFragment supplies one that shows an error
 * dialog.
 */
public class CameraManager {
  private static final String TAG = "hipe.CameraManager";

  private static CameraManager sInstance;

  /**
   * Told why a camera could not be used. Every method is called on the thread that asked for the
   * camera.
   */
  public interface CameraOpenErrorCallback {
    /** A device policy has disabled the cameras. */
    void onCameraDisabled(int cameraId);

    /** The camera does not exist or another client holds it. */
    void onDeviceOpenFailure(int cameraId);

    /** The camera lock could not be taken back after video recording. */
    void onReconnectionFailure(CameraManager mgr);
  }

  private CameraManager() {
  }

  public static synchronized CameraManager instance() {
    if (sInstance == null) {
      sInstance = new CameraManager();
    }
    return sInstance;
  }

  /**
   * Opens the camera with the given id. Returns null after telling the callback when the cameras
   * are disabled by policy, the id does not exist or the device cannot be connected.
   */
  @Nullable
  public Camera cameraOpen(@NotNull Context context, int cameraId,
      @NotNull CameraOpenErrorCallback callback) {
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    if (dpm != null && dpm.getCameraDisabled(null)) {
      callback.onCameraDisabled(cameraId);
      return null;
    }
    if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
      Log.e(TAG, "No camera with id " + cameraId);
      callback.onDeviceOpenFailure(cameraId);
      return null;
    }
    try {
      return Camera.open(cameraId);
    } catch (RuntimeException e) {
      Log.e(TAG, "Fail to connect camera " + cameraId, e);
      callback.onDeviceOpenFailure(cameraId);
      return null;
    }
  }

  /**
   * Takes the lock of an unlocked camera back (MediaRecorder uses it while the camera is unlocked).
   * Returns false after telling the callback when that fails; the camera must then be released.
   */
  public boolean cameraReconnect(@NotNull Camera camera,
      @NotNull CameraOpenErrorCallback callback) {
    try {
      camera.reconnect();
      return true;
    } catch (IOException e) {
      Log.e(TAG, "Fail to reconnect camera", e);
      callback.onReconnectionFailure(this);
      return false;
    }
  }
}
