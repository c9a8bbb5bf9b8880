package im.hipe.camera;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * Where captured media go and how much room is left for them.
 */
public final class CameraStorage {
  private static final String TAG = "hipe.CameraStorage";

  /** getAvailableSpace(): external storage is missing or not mounted. */
  public static final long UNAVAILABLE = -1L;
  /** getAvailableSpace(): external storage is being checked and is not ready yet. */
  public static final long PREPARING = -2L;
  /** getAvailableSpace(): storage is mounted but its free size could not be read. */
  public static final long UNKNOWN_SIZE = -3L;
  /**
   * A capture is refused at or below this many free bytes, the level at which CameraFragment shows
   * its low-space hint.
   */
  public static final long LOW_STORAGE_THRESHOLD_BYTES = 50000000L;

  /** The camera folder on external storage, relative to its root. */
  public static final String RELATIVE_DIRECTORY = Environment.DIRECTORY_DCIM + "/Camera";

  private CameraStorage() {
  }

  /**
   * Free bytes on external storage, or one of the negative values {@link #UNAVAILABLE},
   * {@link #PREPARING} and {@link #UNKNOWN_SIZE}.
   */
  @SuppressWarnings("deprecation")
  public static long getAvailableSpace() {
    String state = Environment.getExternalStorageState();
    Log.d(TAG, "External storage state=" + state);
    if (Environment.MEDIA_CHECKING.equals(state)) {
      return PREPARING;
    }
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      return UNAVAILABLE;
    }
    try {
      StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    } catch (Exception e) {
      Log.i(TAG, "Fail to access external storage", e);
    }
    return UNKNOWN_SIZE;
  }

  /**
   * The camera folder as a file, for the releases before scoped storage where media are written
   * by path.
   */
  @SuppressWarnings("deprecation")
  public static File getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), RELATIVE_DIRECTORY);
  }
}
