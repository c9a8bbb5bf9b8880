/*
 * Runs a hold-to-record flow on the camera and preview kept by CameraModule. A touch or key down
 * calls startRecording, which unlocks the camera for a MediaRecorder writing into a cache file;
 * release, the recorder's info events and its errors all end in stopRecording, which takes the
 * camera back and makes that file mVideoFile. Every action is gated by three pieces of state:
 * mRecording, mSaving and whether mVideoFile is set. updateControls recomputes the save button and
 * the bar from them after each change. Only the save callback clears mSaving, so clearVideo cannot
 * delete a clip while MediaSaveService is copying it.
 */
package im.hipe.camera;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import im.hipe.R;
import im.hipe.fragment.CameraFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Records a video while vShutter (or the camera key) is held, up to max_video_recording_length
 * seconds. The finished clip waits in the cache, its length shown by vVideoProgress, until vVideoYes
 * saves it through MediaSaveService and hands its URI to CameraFragment.notifyNewMedia. A new
 * recording replaces the waiting clip. Pausing the camera clears the clip, except right after
 * {@link #dontClearSavedVideosOnPause()}.
 */
public class VideoModule extends CameraModule
    implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
  private static final String TAG = "hipe.VideoModule";

  /**
   * Refresh interval of the bar while recording: 100 ms gives ten updates a second.
   */
  private static final long PROGRESS_UPDATE_MS = 100;
  /**
   * Caps the preview only when the camera has no preview size equal to the profile's video frame.
   */
  private static final int MAX_PREVIEW_WIDTH = 1920;
  private static final int MAX_PREVIEW_HEIGHT = 1080;

  private View vShutter;
  private View vVideoYes;
  private View vVideoProgress;
  private TextView tvState;

  private CamcorderProfile mProfile;
  private MediaRecorder mMediaRecorder;
  /**
   * The limit in milliseconds; also the divisor in updateProgress, so a full bar means the limit
   * is reached.
   */
  private int mMaxDurationMs;
  private boolean mRecording;
  /**
   * Uptime, not wall-clock time, so changing the clock does not skew the measured length.
   */
  private long mRecordingStartTime;
  /**
   * The file the recorder writes; set only from a successful start until the end of stopRecording,
   * or briefly during a failed start.
   */
  private File mRecordingFile;

  /** The last finished recording, waiting to be used; null if there is none. */
  private File mVideoFile;
  /**
   * Length of mVideoFile in ms, capped at mMaxDurationMs; reset to 0 by clearVideo.
   */
  private long mVideoDuration;
  /**
   * Wall-clock time the clip ended; used both for the saved title and as the date taken.
   */
  private long mVideoDate;
  /**
   * Blocks startRecording and clearVideo, so the file being copied is neither replaced nor
   * deleted.
   */
  private boolean mSaving;
  /**
   * Holds for one pause only: onPauseCamera resets it every time.
   */
  private boolean mDontClearSavedVideosOnPause;

  private final Runnable mUpdateProgress = new Runnable() {
    @Override
    public void run() {
      // Stops rescheduling once recording ends, even if stopRecording's removeCallbacks missed a
      // run.
      if (mRecording) {
        updateProgress(SystemClock.uptimeMillis() - mRecordingStartTime);
        vVideoProgress.postDelayed(this, PROGRESS_UPDATE_MS);
      }
    }
  };

  @Override
  public void init(@NotNull CameraFragment fragment, @NotNull View root) {
    super.init(fragment, root);
    // The resource is in seconds, e.g. 15 gives 15000 ms.
    mMaxDurationMs = root.getResources().getInteger(R.integer.max_video_recording_length) * 1000;
    vShutter = root.findViewById(R.id.vShutter);
    vVideoYes = root.findViewById(R.id.vVideoYes);
    vVideoProgress = root.findViewById(R.id.vVideoProgress);
    tvState = (TextView) root.findViewById(R.id.tvState);

    // The bar grows from the left as the recording gets longer.
    vVideoProgress.setPivotX(0);
    vShutter.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // ACTION_CANCEL also stops, so a gesture taken away from the shutter never leaves the
        // recorder running.
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            startRecording();
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            stopRecording();
            break;
        }
        // Consuming every event keeps the rest of the gesture, including the up, coming to this
        // view.
        return true;
      }
    });
    vVideoYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveVideo();
      }
    });
    updateControls();
  }

  /**
   * The next onPauseCamera keeps the waiting clip, e.g. when the activity pauses on this page.
   */
  public void dontClearSavedVideosOnPause() {
    mDontClearSavedVideosOnPause = true;
  }

  @Override
  public void onPauseCamera() {
    // Ends any recording while the camera is still held, since stopRecording hands the camera back
    // from the recorder; a clean clip becomes mVideoFile and may be cleared just below.
    stopRecording();
    super.onPauseCamera();
    if (!mDontClearSavedVideosOnPause) {
      clearVideo();
    }
    mDontClearSavedVideosOnPause = false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Does nothing while a save runs, so that clip stays on disk.
    clearVideo();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_CAMERA) {
      // Holding the key sends repeated downs; only the first one starts a recording.
      if (event.getRepeatCount() == 0) {
        startRecording();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_CAMERA) {
      // No repeat check is needed: stopRecording returns at once when nothing records.
      stopRecording();
      return true;
    }
    return false;
  }

  @Override
  protected void setUpParameters(@NotNull Camera.Parameters parameters) {
    mProfile = getProfile(mCameraId);
    List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
    Camera.Size previewSize = null;
    if (mProfile != null) {
      // The recorder wants the preview at the video size when the camera offers it.
      previewSize = findSize(previewSizes, mProfile.videoFrameWidth, mProfile.videoFrameHeight);
      // No exact match, so the nearest preview size of the same aspect ratio within the cap is
      // used.
      if (previewSize == null) {
        previewSize = CameraUtil.getOptimalSize(previewSizes,
            (double) mProfile.videoFrameWidth / mProfile.videoFrameHeight,
            MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
      }
    }
    if (previewSize != null) {
      parameters.setPreviewSize(previewSize.width, previewSize.height);
    }
    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null
        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }
    parameters.setRecordingHint(true);
  }

  @NotNull
  @Override
  protected List<String> getRequiredPermissions() {
    List<String> permissions = super.getRequiredPermissions();
    // Audio is recorded from the camcorder microphone, so video needs this on top of the base
    // permissions.
    permissions.add(Manifest.permission.RECORD_AUDIO);
    return permissions;
  }

  /** 480p, close to the app's 640x960 media, where the camera has it; else its best quality. */
  @Nullable
  private static CamcorderProfile getProfile(int cameraId) {
    if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
      return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
    }
    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
  }

  @Nullable
  private static Camera.Size findSize(@Nullable List<Camera.Size> sizes, int width, int height) {
    if (sizes != null) {
      for (Camera.Size size : sizes) {
        // Only an exact width and height match counts; orientation is not swapped.
        if (size.width == width && size.height == height) {
          return size;
        }
      }
    }
    return null;
  }

  /**
   * Starts recording into a new cache file if the preview runs, nothing is being saved and there
   * is storage space. Swiping is off while recording.
   */
  private void startRecording() {
    // Refuses while a save runs, because the clearVideo below would skip and the new clip would
    // replace the file being copied.
    if (mCamera == null || !mPreviewing || mRecording || mSaving) {
      return;
    }
    if (mProfile == null) {
      Log.e(TAG, "No camcorder profile for camera " + mCameraId);
      return;
    }
    // Refreshes first so the limit and the size cap below use current free space.
    mFragment.updateStorageSpaceAndHint();
    long storageSpace = mFragment.getStorageSpaceBytes();
    if (storageSpace <= CameraStorage.LOW_STORAGE_THRESHOLD_BYTES) {
      Log.i(TAG, "Not enough space or storage not ready. remaining=" + storageSpace);
      return;
    }
    // A new recording replaces the waiting clip.
    clearVideo();

    // The time in the name keeps each recording in its own file.
    mRecordingFile = new File(mFragment.getActivity().getCacheDir(),
        "recording_" + System.currentTimeMillis() + ".mp4");
    mMediaRecorder = new MediaRecorder();
    try {
      // The camera must be unlocked before setCamera; releaseMediaRecorder takes it back.
      mCamera.unlock();
      mMediaRecorder.setCamera(mCamera);
      // MediaRecorder needs the sources before setProfile and all settings before prepare, else it
      // throws IllegalStateException.
      mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      mMediaRecorder.setProfile(mProfile);
      mMediaRecorder.setMaxDuration(mMaxDurationMs);
      // Leaves the low-storage reserve free.
      mMediaRecorder.setMaxFileSize(storageSpace - CameraStorage.LOW_STORAGE_THRESHOLD_BYTES);
      mMediaRecorder.setOutputFile(mRecordingFile.getPath());
      mMediaRecorder.setPreviewDisplay(getPreviewHolder().getSurface());
      // Stored in the MP4 so players rotate the clip the way the device was held.
      mMediaRecorder.setOrientationHint(CameraUtil.getJpegRotation(mCameraId, mOrientation));
      mMediaRecorder.setOnInfoListener(this);
      mMediaRecorder.setOnErrorListener(this);
      mMediaRecorder.prepare();
      mMediaRecorder.start();
    } catch (IOException e) {
      onStartRecordingFailed(e);
      return;
    } catch (RuntimeException e) {
      // MediaRecorder reports a busy camera or a missing microphone permission this way.
      onStartRecordingFailed(e);
      return;
    }
    // Set only after start succeeded, so a failed start leaves every flag as it was.
    mRecording = true;
    mRecordingStartTime = SystemClock.uptimeMillis();
    mFragment.setSwipingEnabled(false);
    keepScreenOn();
    tvState.setText(R.string.camera_recording);
    updateControls();
    // Posting runs the first update at once; the runnable then reschedules itself.
    vVideoProgress.post(mUpdateProgress);
  }

  private void onStartRecordingFailed(Exception e) {
    Log.e(TAG, "Fail to start recording", e);
    // Also reconnects the camera unlocked for the recorder and deletes any partly written cache
    // file.
    releaseMediaRecorder();
    deleteFile(mRecordingFile);
    mRecordingFile = null;
  }

  /**
   * Ends the recording; the clip becomes the waiting one. A clip too short to hold a frame is
   * dropped (MediaRecorder.stop fails on it).
   */
  private void stopRecording() {
    if (!mRecording) {
      return;
    }
    mRecording = false;
    vVideoProgress.removeCallbacks(mUpdateProgress);
    // Measured before stop, which can take a moment.
    long duration = SystemClock.uptimeMillis() - mRecordingStartTime;
    boolean stopped;
    try {
      mMediaRecorder.stop();
      stopped = true;
    } catch (RuntimeException e) {
      Log.w(TAG, "Recording dropped: stop failed", e);
      stopped = false;
    }
    releaseMediaRecorder();
    if (stopped) {
      mVideoFile = mRecordingFile;
      // The measured time can overrun the limit before the info event arrives, e.g. 15060 ms
      // against a 15000 ms limit is stored as 15000.
      mVideoDuration = Math.min(duration, mMaxDurationMs);
      mVideoDate = System.currentTimeMillis();
    } else {
      deleteFile(mRecordingFile);
    }
    mRecordingFile = null;

    mFragment.setSwipingEnabled(true);
    keepScreenOnAwhile();
    tvState.setText(null);
    updateControls();
  }

  /** Releases the recorder and takes the camera lock back from it. */
  private void releaseMediaRecorder() {
    if (mMediaRecorder != null) {
      mMediaRecorder.reset();
      mMediaRecorder.release();
      mMediaRecorder = null;
    }
    // When cameraReconnect returns false the camera was not taken back, and the module closes it.
    if (mCamera != null && !CameraManager.instance().cameraReconnect(mCamera,
        mFragment.getCameraOpenErrorCallback())) {
      closeCamera();
    }
  }

  @Override
  public void onInfo(MediaRecorder mr, int what, int extra) {
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
      // stopRecording returns early when not recording, so the later touch up after this auto stop
      // is harmless.
      stopRecording();
    } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
      stopRecording();
      Toast.makeText(mFragment.getActivity(), R.string.video_reach_size_limit,
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onError(MediaRecorder mr, int what, int extra) {
    Log.e(TAG, "MediaRecorder error. what=" + what + ". extra=" + extra);
    // stop may also fail here; then the clip is dropped and its file deleted.
    stopRecording();
  }

  /** Saves the waiting clip; once saved it is deleted from the cache and passed on. */
  private void saveVideo() {
    MediaSaveService service = mFragment.getMediaSaveService();
    // Needs a clip, no recording or save under way, and a bound service.
    if (mVideoFile == null || mRecording || mSaving || service == null) {
      return;
    }
    mSaving = true;
    mFragment.setSwipingEnabled(false);
    mFragment.showProgress();
    updateControls();
    String title = CameraUtil.createTitle(mFragment.getActivity(),
        R.string.video_file_name_format, mVideoDate);
    service.addVideo(mVideoFile, title, mVideoDate, mVideoDuration, mOnVideoSavedListener);
  }

  private final MediaSaveService.OnMediaSavedListener mOnVideoSavedListener =
      new MediaSaveService.OnMediaSavedListener() {
        @Override
        public void onMediaSaved(@Nullable Uri uri) {
          // Cleared first, since clearVideo skips while mSaving is set.
          mSaving = false;
          if (uri != null) {
            // The service has copied the file into the MediaStore, so the cache copy can go.
            clearVideo();
          }
          // Without an activity the views and fragment calls below are skipped; the state above is
          // already consistent.
          if (mFragment.getActivity() == null) {
            return;
          }
          mFragment.hideProgress();
          mFragment.setSwipingEnabled(true);
          updateControls();
          mFragment.updateStorageSpaceAndHint();
          if (uri != null) {
            mFragment.notifyNewMedia(uri);
          } else {
            // The clip stays, so the user can try again.
            Toast.makeText(mFragment.getActivity(), R.string.camera_save_failed,
                Toast.LENGTH_SHORT).show();
          }
        }
      };

  /** Deletes the waiting clip, unless it is being saved. */
  private void clearVideo() {
    if (mSaving || mVideoFile == null) {
      return;
    }
    deleteFile(mVideoFile);
    mVideoFile = null;
    mVideoDuration = 0;
    updateControls();
  }

  private static void deleteFile(@Nullable File file) {
    // The exists check avoids a warning for a file the recorder never created.
    if (file != null && file.exists() && !file.delete()) {
      Log.w(TAG, "Could not delete " + file);
    }
  }

  private void updateControls() {
    boolean canSave = mVideoFile != null && !mRecording && !mSaving;
    vVideoYes.setEnabled(canSave);
    vVideoYes.setBackgroundColor(vVideoYes.getResources().getColor(
        canSave ? R.color.camera_video_yes_active : R.color.camera_video_yes_inactive));
    // While recording, mUpdateProgress owns the bar.
    if (!mRecording) {
      updateProgress(mVideoFile != null ? mVideoDuration : 0);
    }
  }

  private void updateProgress(long durationMs) {
    // With the pivot at the left edge, e.g. 7500 ms of a 15000 ms limit fills half the bar; the
    // clamp keeps an overrun from going past full.
    vVideoProgress.setScaleX(Math.min(1f, (float) durationMs / mMaxDurationMs));
  }
}
