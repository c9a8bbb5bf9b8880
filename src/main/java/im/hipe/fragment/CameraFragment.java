/*
 * Runs a camera screen whose capture work is delegated to one CameraModule, chosen in onCreateView
 * from the subclass's getModuleIndex(). Index 0 gives the photo module, 1 the video module, and
 * anything else falls back to photo. Fragment lifecycle, key, configuration and orientation events
 * are forwarded to that module, and a bound MediaSaveService is handed to it once connected.
 * Captures arrive through notifyNewMedia and library picks through onActivityResult. Images are
 * first shrunk by a ReduceBmpSizeRequest on the offline SpiceManager, and each accepted resource
 * ends in a broadcast that sets the compose background, followed by one that closes the camera.
 */
package im.hipe.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.activity.MessageListActivity;
import im.hipe.application.HipeApplication;
import im.hipe.camera.CameraManager;
import im.hipe.camera.CameraModule;
import im.hipe.camera.CameraStorage;
import im.hipe.camera.CameraUtil;
import im.hipe.camera.MediaSaveService;
import im.hipe.camera.OnScreenHint;
import im.hipe.camera.PhotoModule;
import im.hipe.camera.VideoModule;
import im.hipe.model.ResourceObject;
import im.hipe.request.offline.ReduceBmpSizeRequest;
import im.hipe.utils.MimeTypeUtils;

public abstract class CameraFragment extends BaseComposeControlFragment {
  private static final String TAG = "hipe.CameraFragment";

  public static final int PHOTO_MODULE_INDEX = 0;
  public static final int VIDEO_MODULE_INDEX = 1;

  protected FrameLayout lPreview;
  protected CacheableImageView ivLibrary;
  protected CacheableImageView ivClose;
  protected View vShutter;
  protected TextView tvAction;
  protected TextView tvState;
  protected TextView tvTimeLeft;
  protected View vVideoProgress;
  protected View vVideoYes;
  private OnScreenHint mStorageHint;
  private MediaSaveService mMediaSaveService;
  private MyOrientationEventListener mOrientationListener;

  /**
   * Last raw orientation in degrees reported by the listener; 0 until the first event arrives.
   * resumeCamera replays it so a reopened camera is oriented without waiting for the device to
   * move.
   */
  private int mLastRawOrientation;
  /**
   * Set by onResumeCamera and cleared by onPauseCamera, so fragment onResume and onPause only
   * restart or pause a camera that the module had actually opened.
   */
  private boolean mIsCameraOpened;
  private boolean mIsInProgress;
  private View mCameraModuleRootView;
  /**
   * Starts at the low-space threshold, so until updateStorageSpace() runs, a hint for this value
   * shows the low-space message.
   */
  private long mStorageSpaceBytes = CameraStorage.LOW_STORAGE_THRESHOLD_BYTES;
  /**
   * Assigned in onCreateView; onDestroy, the key handlers and the orientation listener all
   * dereference it, so they rely on the view having been created.
   */
  protected CameraModule mCurrentModule;
  private int mCurrentModuleIndex;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here but only enabled between onResume and onPause, so orientation reaches the
    // module only while the fragment is resumed.
    mOrientationListener = new MyOrientationEventListener(getActivity());
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.camera, container, false);

    initTimerViews(v);

    lPreview = (FrameLayout) v.findViewById(R.id.lPreview);
    ivLibrary = (CacheableImageView) v.findViewById(R.id.ivLibrary);
    ivClose = (CacheableImageView) v.findViewById(R.id.ivClose);
    vShutter = v.findViewById(R.id.vShutter);
    tvAction = (TextView) v.findViewById(R.id.tvAction);
    tvState = (TextView) v.findViewById(R.id.tvState);
    tvTimeLeft = (TextView) v.findViewById(R.id.tvTimeLeft);
    vVideoProgress = v.findViewById(R.id.vVideoProgress);
    vVideoProgress.setVisibility(View.GONE);
    vVideoYes = v.findViewById(R.id.vVideoYes);
    vVideoYes.setVisibility(View.GONE);

    ivClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
      }
    });

    int actionColor = getResources().getColor(R.color.camera_action);
    vShutter.setBackgroundColor(actionColor);

    ivLibrary.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onLibraryClick();
      }
    });

    // The same view as lPreview; kept as the root that camera modules draw into.
    mCameraModuleRootView = v.findViewById(R.id.lPreview);

    int moduleIndex = getModuleIndex();
    // The module must exist before init below, which receives this fragment and the inflated
    // layout.
    setModuleFromIndex(moduleIndex);

    mCurrentModule.init(this, v);

    return v;
  }

  public void onStart() {
    super.onStart();
    // Bound here and unbound in onStop; the module gets the service only from the connection
    // callback, which may fire after onCreateView.
    bindMediaSaveService();
  }

  public void onResume() {
    mOrientationListener.enable();
    super.onResume();
    // The first camera open comes from onResumeCamera, not from here; this only reopens a camera
    // that was open when the fragment paused.
    if (mIsCameraOpened) {
      resumeCamera();
    }
  }

  public void onResumeCamera() {
    Log.v(TAG, "onResumeCamera");
    mIsCameraOpened = true;
    resumeCamera();
  }

  private void resumeCamera() {
    mCurrentModule.onResumeCamera();
    // The listener drops ORIENTATION_UNKNOWN and may not fire again soon, so the stored value is
    // pushed to the module on every resume.
    mCurrentModule.onOrientationChanged(mLastRawOrientation);
  }

  public void onPauseCamera() {
    Log.v(TAG, "onPauseCamera");
    mIsCameraOpened = false;
    mCurrentModule.onPauseCamera();
    // The storage hint is dismissed with the camera; updateStorageHint recreates it when needed.
    if (mStorageHint != null) {
      mStorageHint.cancel();
      mStorageHint = null;
    }
  }

  public void onPause() {
    mOrientationListener.disable();
    super.onPause();
    // Unlike onPauseCamera, this leaves mIsCameraOpened true so that onResume reopens the camera.
    if (mIsCameraOpened) {
      mCurrentModule.onPauseCamera();
    }
  }

  public void onStop() {
    super.onStop();
    unbindMediaSaveService();
  }

  public void onDestroy() {
    super.onDestroy();
    mCurrentModule.onDestroy();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mCurrentModule.onConfigurationChanged(newConfig);
  }

  public boolean onBackPressed() {
    return mCurrentModule.onBackPressed();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The module gets the first chance; otherwise a long press of SEARCH or MENU is consumed.
    // Because && binds tighter than ||, isLongPress applies to both key codes, so a short MENU
    // press the module ignores returns false.
    return mCurrentModule.onKeyDown(keyCode, event)
        || (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
        && event.isLongPress();
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // If a module is in the middle of capture, it should
    // handle the event.
    return mCurrentModule.onKeyUp(keyCode, event);
  }

  public void onUserInteraction() {
    mCurrentModule.onUserInteraction();
  }

  /**
   * Origin tag copied into each ResourceObject built here or in the reduction listener; since the
   * listener reads it later, it holds whichever origin was assigned last.
   */
  private int mResourceFrom;

  /**
   * This is the callback from the media saving thread when a new media is
   * saved.
   *
   * @param uri The URI of the new image.
   */
  public void notifyNewMedia(Uri uri) {
    // Videos are sent on by URI unchanged, while images are reduced first. RES_FROM_CAMERA marks a
    // capture; library picks set RES_FROM_LIBRARY in onActivityResult.
    ContentResolver cr = getActivity().getContentResolver();
    String mimeType = cr.getType(uri);
    // Video is passed on by URI as is, while images are reduced first; any other type is only
    // logged.
    if (mimeType.startsWith("video/")) {
      mResourceFrom = Constants.RES_FROM_CAMERA;
      ResourceObject resourceObject = new ResourceObject(uri.toString());
      resourceObject.resourceFrom = mResourceFrom;
      onResourceSelected(resourceObject);
    }
    else if (mimeType.startsWith("image/")) {
      mResourceFrom = Constants.RES_FROM_CAMERA;
      // false marks a capture, so the request is built with true as its second argument.
      reduceImage(uri, false);
    }
    else {
      Log.w(TAG, "Unknown new media with MIME type:"
          + mimeType + ", uri:" + uri);
    }
  }

  /**
   * The chosen index is recorded; an unknown one, for example 5, creates a PhotoModule and records
   * PHOTO_MODULE_INDEX.
   */
  private void setModuleFromIndex(int moduleIndex) {
    mCurrentModuleIndex = moduleIndex;
    switch (moduleIndex) {
      case PHOTO_MODULE_INDEX:
        mCurrentModule = new PhotoModule();
        break;
      case VIDEO_MODULE_INDEX:
        mCurrentModule = new VideoModule();
        break;
      default:
        mCurrentModule = new PhotoModule();
        mCurrentModuleIndex = PHOTO_MODULE_INDEX;
        break;
    }
  }

  private class MyOrientationEventListener
      extends OrientationEventListener {
    public MyOrientationEventListener(Context context) {
      super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      // We keep the last known orientation. So if the user first orient
      // the camera then point the camera to floor or sky, we still have
      // the correct orientation.
      if (orientation == ORIENTATION_UNKNOWN) return;
      // Stored before forwarding so resumeCamera can replay it later.
      mLastRawOrientation = orientation;
      mCurrentModule.onOrientationChanged(orientation);
    }
  }

  private void close() {
    // Closing is left to whoever receives this local broadcast.
    Intent intent = new Intent(MessageListActivity.ACTION_CLOSE_CAMERA);
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }


  /**
   * Empty hook for subclasses.
   */
  protected void onActionClick() {
  }

  /**
   * Below API 19 this uses ACTION_GET_CONTENT; from 19 on it uses ACTION_OPEN_DOCUMENT with
   * CATEGORY_OPENABLE. The request code must match the case in onActivityResult.
   */
  protected void onLibraryClick() {
    Intent intent = new Intent();
    intent.setType("image/*");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      intent.setAction(Intent.ACTION_GET_CONTENT);
    }
    else {
      intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
    }

    Intent chooserIntent = Intent.createChooser(intent,
        getString(R.string.compose_pick_a_source));
    dispatchStartActivityForResult(chooserIntent, Constants.REQ_SELECT_CONTENT);
  }

  /**
   * For content URIs the type comes from the ContentResolver; for other schemes MimeTypeUtils
   * judges the URI string when it can. Images are reduced with selectFromLibrary true, and
   * everything else, including unknown types, is passed on unchanged with the origin set by
   * onActivityResult.
   */
  private void onContentSelectedFromLibrary(Uri uri) {
    if ("content".equalsIgnoreCase(uri.getScheme())) {
      final ContentResolver resolver = getActivity().getContentResolver();
      final String contentType = resolver.getType(uri);
      if (MimeTypeUtils.isImage(contentType)) {
        reduceImage(uri, true);
        return;
      }
    }
    else {
      if (MimeTypeUtils.canDetermineMimeType(getActivity(), uri.toString())) {
        if (MimeTypeUtils.isImage(uri.toString())) {
          reduceImage(uri, true);
          return;
        }
      }
    }

    ResourceObject resourceObject = new ResourceObject(uri.toString());
    resourceObject.resourceFrom = mResourceFrom;
    onResourceSelected(resourceObject);
  }

  public CameraManager.CameraOpenErrorCallback getCameraOpenErrorCallback() {
    return mCameraOpenErrorCallback;
  }

  /**
   * Each open failure shows a message and hands off to CameraUtil.showErrorAndFinish; the camera
   * id and manager arguments are not used.
   */
  private CameraManager.CameraOpenErrorCallback mCameraOpenErrorCallback =
      new CameraManager.CameraOpenErrorCallback() {
        public void onCameraDisabled(int cameraId) {
          CameraUtil.showErrorAndFinish(CameraFragment.this,
              R.string.camera_disabled);
        }

        public void onDeviceOpenFailure(int cameraId) {
          CameraUtil.showErrorAndFinish(CameraFragment.this,
              R.string.cannot_connect_camera);
        }

        public void onReconnectionFailure(CameraManager mgr) {
          CameraUtil.showErrorAndFinish(CameraFragment.this,
              R.string.cannot_connect_camera);
        }
      };

  public MediaSaveService getMediaSaveService() {
    return mMediaSaveService;
  }

  /**
   * Connect the activity to MediaSaveService when it is set.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(
        ComponentName className, IBinder b) {
      // The cast requires the binder to be MediaSaveService.LocalBinder; the module is told about
      // the service as soon as it is available.
      mMediaSaveService =
          ((MediaSaveService.LocalBinder) b).getService();
      mCurrentModule.onMediaSaveServiceConnected(mMediaSaveService);
    }

    public void onServiceDisconnected(ComponentName className) {
      // Clears the service listener before dropping the reference, so the service no longer calls
      // back into this screen.
      if (mMediaSaveService != null) {
        mMediaSaveService.setListener(null);
        mMediaSaveService = null;
      }
    }
  };

  private void bindMediaSaveService() {
    Intent intent = new Intent(getActivity(), MediaSaveService.class);
    getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  private void unbindMediaSaveService() {
    // Pairs with the bind in onStart; mConnection is assigned at construction and not reassigned
    // here.
    if (mConnection != null) {
      getActivity().unbindService(mConnection);
    }
  }

  /**
   * Refreshes the cached space first so the hint reflects the current value.
   */
  public void updateStorageSpaceAndHint() {
    updateStorageSpace();
    updateStorageHint(mStorageSpaceBytes);
  }

  protected void updateStorageSpace() {
    mStorageSpaceBytes = CameraStorage.getAvailableSpace();
  }

  /**
   * The special CameraStorage values are checked first so each gets its own message rather than
   * the low-space one. A value equal to the threshold still shows the low-space message, and any
   * larger value cancels and drops an existing hint.
   */
  protected void updateStorageHint(long storageSpace) {
    String message = null;
    if (storageSpace == CameraStorage.UNAVAILABLE) {
      message = getString(R.string.no_storage);
    } else if (storageSpace == CameraStorage.PREPARING) {
      message = getString(R.string.preparing_sd);
    } else if (storageSpace == CameraStorage.UNKNOWN_SIZE) {
      message = getString(R.string.access_sd_fail);
    } else if (storageSpace <= CameraStorage.LOW_STORAGE_THRESHOLD_BYTES) {
      message = getString(R.string.spaceIsLow_content);
    }

    if (message != null) {
      // An existing hint is reused by replacing its text instead of creating a second one.
      if (mStorageHint == null) {
        mStorageHint = OnScreenHint.makeText(getActivity(), message);
      } else {
        mStorageHint.setText(message);
      }
      mStorageHint.show();
    } else if (mStorageHint != null) {
      mStorageHint.cancel();
      mStorageHint = null;
    }
  }

  /**
   * Empty hook that subclasses can override to react after an error.
   */
  public void finishAfterError() {
    // do nothing as default
  }

  public long getStorageSpaceBytes() {
    return mStorageSpaceBytes;
  }

  private void reduceImage(Uri uri, boolean selectFromLibrary) {
    // The reduced result comes back as a URI string to ReduceBmpSizeRequestListener; the second
    // constructor argument is true for captures and false for library picks.
    final SpiceManager offlineSpiceManager =
        getMessageListActivity().getOfflineSpiceManager();

    ReduceBmpSizeRequest request = new ReduceBmpSizeRequest(uri.toString(),
        !selectFromLibrary);

    ReduceBmpSizeRequestListener listener = new ReduceBmpSizeRequestListener();
    offlineSpiceManager.execute(request, listener);
  }

  private final class ReduceBmpSizeRequestListener implements
      RequestListener<String> {

    /**
     * Nothing is broadcast on failure, so the camera is not closed; the user is told.
     */
    public void onRequestFailure(SpiceException spiceException) {
      Log.e(TAG,
          "Error in reducing bmp", spiceException);

      HipeApplication.sendStackTrace(spiceException);
      Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
    }

    public void onRequestSuccess(String uri) {
      // The reduced URI is wrapped with the current mResourceFrom and handled like any other
      // selected resource.
      ResourceObject resourceObject = new ResourceObject(uri);
      resourceObject.resourceFrom = mResourceFrom;
      onResourceSelected(resourceObject);
    }
  }

  private void onResourceSelected(ResourceObject resourceObject) {
    // The background is set first, then the camera is closed, both by local broadcast.
    Intent intent = new Intent(MessageListActivity.ACTION_SET_COMPOSE_BACKGROUND);
    intent.putExtra(MessageListActivity.EXTRA_RESOURCE_OBJECT, resourceObject);
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    intent = new Intent(MessageListActivity.ACTION_CLOSE_CAMERA);
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }

  public void setSwipingEnabled(boolean enabled) {
    getMessageListActivity().setSwipingEnabled(enabled);
  }

  public void showProgress() {
    getMessageListActivity().showProgress();
  }

  public void hideProgress() {
    getMessageListActivity().hideProgress();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A detached fragment ignores the result entirely, including the super call.
    if (isDetached()) {
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case Constants.REQ_SELECT_CONTENT:
        if (resultCode == Activity.RESULT_OK) {
          // The origin must be set before onContentSelectedFromLibrary, which reads it; a result
          // with no data URI is ignored silently.
          mResourceFrom = Constants.RES_FROM_LIBRARY;
          Intents.logExtras(data);
          Uri uri = data.getData();
          if (uri != null) {
            onContentSelectedFromLibrary(uri);
          }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
          Log.w(TAG, "Photo was not selected.");
          Toast.makeText(this.getActivity(), "Photo was not selected.", Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  /**
   * Subclasses choose PHOTO_MODULE_INDEX or VIDEO_MODULE_INDEX; read once, in onCreateView.
   */
  protected abstract int getModuleIndex();
}
