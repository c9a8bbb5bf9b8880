/*
 * Runs a message-compose screen. A working area stacks a background (an image or a looping video),
 * an overlay image, a static drawing and a text view, and child control fragments are swapped in
 * beneath it. Backgrounds and overlays load asynchronously with a progress view shown, and
 * sendMessage queues its work in mPendingActions until the load callbacks drain it. Sending
 * serializes a non-empty drawing first, then builds subviews in working-area z-order, resolves
 * recipients, broadcasts a send intent and finishes the activity. Touches on the working area are
 * routed by hand to the text or overlay view, topmost first.
 */
package im.hipe.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableVideoView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.Utils;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.activity.MessageListActivity;
import im.hipe.application.HipeApplication;
import im.hipe.controller.SubviewsController;
import im.hipe.drawing.DrawingStack;
import im.hipe.drawing.DrawingView;
import im.hipe.loader.LoadContentTaskFactory;
import im.hipe.model.DialogUser;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;
import im.hipe.model.ResourceObject;
import im.hipe.model.Subview;
import im.hipe.model.UrlResponse;
import im.hipe.model.User;
import im.hipe.processing.SubviewConverter;
import im.hipe.request.DrawingSerializeRequest;
import im.hipe.utils.CantDetermineMimeTypeException;
import im.hipe.utils.ComposeTypefaces;
import im.hipe.utils.MimeTypeUtils;
import im.hipe.utils.Normalizer;
import im.hipe.view.ComposeTextView;
import im.hipe.view.ContentView;
import im.hipe.view.TouchChecker;
import im.hipe.view.ViewCompat;
import im.hipe.view.content.CacheableComposeContent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

public class ComposeFragment extends ParentFragment implements View.OnTouchListener,
		SubviewsController.ProgressCallback {

	private static final String TAG = "hipe.ComposeFragment";
	private static final boolean DEBUG = false;
	/**
	 * The child fragment currently attached in lControls. onBackPressed, onChangedStatus and
	 * updateMainControls compare it by identity against the control fields below.
	 */
	private Fragment mCurrentControl;
	/*
	 * Subfragments (controls under).
	 */
	private ComposeControlsFragment mComposeControls;
	/**
	 * Created once in onCreate when the fragment was not saved, then replaced by restored
	 * instances in onCreateView when the child manager already holds them.
	 */
	private Fragment mBackgroundControl;
	private Fragment mDrawingControl;
	private Fragment mOverlayControl;
	private Fragment mTextControl;
	/*
	 * Visual views.
	 */
	private RelativeLayout lWorkingArea;
	/**
	 * Bound in onCreateView and handed to SubviewsController. Their order as children of
	 * lWorkingArea is the z-order, which moveUp changes and which createSubviewArray and onTouch
	 * both follow.
	 */
	private DrawingView vDrawingStatic;
	private ContentView vBackground;
	private CacheableVideoView vVideo;
	private ContentView vOverlay;
	private ComposeTextView tvText;
	/**
	 * Its visibility doubles as the loading flag that sendMessage reads through isProgressShown.
	 */
	private View mProgressView;
	/*
	 * Flags.
	 */
	private boolean mWasSaved;
	/**
	 * True after setupVideoBackground starts playback and false after an image background is set.
	 * Together with mVideoStarted it gates the video calls in onResume and onPause.
	 */
	private boolean mVideoLoaded = false;
	/**
	 * Tracks the caller's last startVideo or pauseVideo request, independent of whether a video
	 * has loaded yet.
	 */
	private boolean mVideoStarted = false;
	/*
	 * Objects.
	 */
	private ImageLoader mImageLoader;
	private SubviewConverter mSubviewConverter;
	private SubviewsController mSubviewsController;
	/**
	 * Snapshot of the subviews taken in onDestroyView, consumed and cleared in onViewCreated once
	 * a new view and controller exist.
	 */
	private SavedState mSavedState;
	/**
	 * Registered in onCreate and unregistered in onDestroy. Setting it to null keeps a second
	 * onDestroy from unregistering twice.
	 */
	private Receiver mReceiver;
	/**
	 * A start or pause call made while the controller is null. Only the latest call is kept, and
	 * it runs only in onViewCreated when mSavedState is non-null.
	 */
	private Runnable mOnSubviewsControllerCreated;
	/*
	 * Fields.
	 */
	private DrawingStack mDrawingStack;
	/**
	 * URL returned by the drawing serialization request. Its presence adds a drawing subview and
	 * the "draw" stats token.
	 */
	private String mDrawingFileUri;
	/**
	 * Non-null once a background has been chosen, which alone counts as content for
	 * hasNotEmptyContent.
	 */
	private ResourceObject mBackgroundResource;
	/**
	 * Built in setupVideoBackground. createSubviewArray requires it whenever the background URL is
	 * a movie.
	 */
	private Subview mVideoBackgroundSubview;
	private ResourceObject mOverlayResource;
	/**
	 * Stored so the same index goes into the text subview and into the saved state.
	 */
	private int mTypefaceIndex;
	/**
	 * Squared so onTouch can compare it with a squared distance and skip a square root.
	 */
	private int mTouchSlopSquare;
	/**
	 * Owned copy of the last ACTION_DOWN, recycled when the next one arrives.
	 */
	private MotionEvent mFirstTouch;
	/**
	 * The view that claimed the gesture on ACTION_DOWN. It receives the rest of the gesture and is
	 * cleared on up or cancel.
	 */
	private View mTouchingView;
	/**
	 * Reused for every dispatched event so no matrix is allocated per touch.
	 */
	private Matrix mInverseMatrix = new Matrix();

	/**
	 * FIFO of actions deferred while progress is visible. The background, overlay and video
	 * callbacks drain it, and onDestroy clears it.
	 */
	private Queue<Runnable> mPendingActions = new LinkedList<Runnable>();

	/**
	 * Computed once, after the first layout pass of lCompose.
	 */
	private boolean isLongDisplay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All one-time setup sits behind this check, so a saved instance keeps its existing
		// loader, controls, drawing stack and receiver.
		if (!mWasSaved) {
			mImageLoader = ImageLoader.getWrappedInstance(getActivity());
			mSubviewConverter = HipeApplication.getSubviewConverter();

			mComposeControls = new ComposeControlsFragment();
			mBackgroundControl = new ComposeBackgroundFragment();
			mOverlayControl = new ComposeOverlayFragment();
			mDrawingControl = new ComposeDrawingFragment();
			mTextControl = new ComposeTextFragment();

			mCurrentControl = mComposeControls;

			mDrawingStack = new DrawingStack();

			// The slop is squared once here. For example, a slop of 8 px gives 64.
			ViewConfiguration configuration = ViewConfiguration.get(getActivity());
			int touchSlop = configuration.getScaledTouchSlop();

			mTouchSlopSquare = touchSlop * touchSlop;

			// Listens locally for a chosen background and for the contact-picker result that
			// selectContacts asks for.
			mReceiver = new Receiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(MessageListActivity.ACTION_SET_COMPOSE_BACKGROUND);
			filter.addAction(Constants.ACTION_CONTACTS_SELECTED);

			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView: " + this);
		View v = inflater.inflate(R.layout.compose_base_lay, container, false);

		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.lControls);
		// Adds the first control only if the child manager does not already hold one in lControls.
		// This avoids a second copy after a restore. A recreated instance takes over the restored
		// controls in place of those made in onCreate, and the one shown is the current control.
		if (fragment == null) {
			getChildFragmentManager().beginTransaction().add(R.id.lControls, mCurrentControl)
					.commit();
		} else if (fragment != mCurrentControl) {
			for (Fragment restored : getChildFragmentManager().getFragments()) {
				if (restored instanceof ComposeControlsFragment) {
					mComposeControls = (ComposeControlsFragment) restored;
				} else if (restored instanceof ComposeBackgroundFragment) {
					mBackgroundControl = restored;
				} else if (restored instanceof ComposeOverlayFragment) {
					mOverlayControl = restored;
				} else if (restored instanceof ComposeDrawingFragment) {
					mDrawingControl = restored;
				} else if (restored instanceof ComposeTextFragment) {
					mTextControl = restored;
				}
			}
			mCurrentControl = fragment;
		}
		// Both the working area and its lCompose container send touches to onTouch, so gestures
		// outside the stacked views are still routed.
		lWorkingArea = (RelativeLayout) v.findViewById(R.id.lWorkingArea);
		lWorkingArea.setOnTouchListener(this);

		vDrawingStatic = (DrawingView) v.findViewById(R.id.vDrawingStatic);
		vDrawingStatic.setDrawingStack(mDrawingStack);

		final View lCompose = v.findViewById(R.id.lCompose);
		lCompose.setOnTouchListener(this);

		// The listener removes itself on its first call, so the heights are compared once. For
		// example, a working area of 900 px inside a 1200 px container makes isLongDisplay true.
		lCompose.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewCompat.removeOnGlobalLayoutTree(lCompose, this);
				int containerHeight = lCompose.getHeight();
				int workingAreaHeight = lWorkingArea.getHeight();
				isLongDisplay = (workingAreaHeight < containerHeight);
			}
		});

		tvText = (ComposeTextView) v.findViewById(R.id.tvText);
		// onViewStateRestored runs after this and reapplies the saved text, size, colour, typeface
		// and rotation when a bundle exists.
		if (mWasSaved) {
			tvText.setTypeface(ComposeTypefaces.getTypeface(getActivity(), 0));
			tvText.setText("");
		}
		tvText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTextControl();
			}
		});

		vVideo = (CacheableVideoView) v.findViewById(R.id.vVideo);
		// Hidden until setupVideoBackground shows it for a movie background.
		vVideo.setVisibility(View.GONE);
		vVideo.setOnTouchListener(this);

		vBackground = (ContentView) v.findViewById(R.id.vBackground);
		vBackground.setOnTouchListener(this);

		// Unlike the other content views, the overlay gets no touch listener; onTouch hit-tests it
		// and dispatches to it directly.
		vOverlay = (ContentView) v.findViewById(R.id.vOverlay);
		vOverlay.setPreventTouches(true);

		// Starting hidden means isProgressShown is false, so sendMessage runs at once until a load
		// begins.
		setProgressView(v.findViewById(R.id.vComposeProgress));
		hideProgress();

		// The controller gets every layer view and reports its own loading through this fragment's
		// showProgress and hideProgress.
		mSubviewsController = new SubviewsController.Builder().setBackgroundView(vBackground)
				.setVideoView(vVideo).setOverlayView(vOverlay).setTextView(tvText)
				.setDrawingView(vDrawingStatic).setWorkingAreaLay(lWorkingArea)
				.build(getActivity());
		mSubviewsController.setProgressCallback(this);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mSavedState is set only in onDestroyView, so this restores subviews when the same
		// instance gets a new view. A deferred video start or pause runs after the restore so that
		// it acts on the restored video.
		if (mSavedState != null) {
			mSubviewsController.setSubviews(mSavedState.mSubviews, true);
			if (mOnSubviewsControllerCreated != null) {
				mOnSubviewsControllerCreated.run();
				mOnSubviewsControllerCreated = null;
			}
			mSavedState = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.v(TAG, "onDestroyView");
		// createSubviewArray throws IllegalStateException if a non-video background has no loaded
		// content at this point.
		SavedState savedState = new SavedState();
		savedState.mSubviews = createSubviewArray();
		mSavedState = savedState;
	}

	@SuppressWarnings({ "WrongConstant" })
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.v(TAG, "onViewStateRestored");
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// The parcel carries only text appearance; subviews come back through the mSavedState
			// path instead.
			ComposeFragment.SavedState savedState = savedInstanceState.getParcelable("savedState");
			tvText.setTextSize(savedState.textSize);
			tvText.setTextColor(savedState.textColor);
			tvText.setText(savedState.text);
			setTypefaceIndex(savedState.typefaceId);
			tvText.setRotation(savedState.textRotation);
			// Refreshes the help text and action button, because restored text may now count as
			// content.
			updateComposeControls();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		SavedState savedState = new SavedState();
		// Captures the text view's appearance for the bundle and marks the fragment as saved for
		// the next onCreate and onCreateView.
		savedState.textSize = tvText.getTextSize();
		savedState.textColor = tvText.getPaint().getColor();
		savedState.text = tvText.getText();
		savedState.typefaceId = mTypefaceIndex;
		savedState.textRotation = tvText.getRotation();
		outState.putParcelable("savedState",  savedState);
		mWasSaved = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Playback resumes only if a video is loaded and the caller last asked for it to play.
		if (mVideoLoaded && mVideoStarted && !vVideo.isPlaying()) {
			Log.v(TAG, "onResume: start video");
			vVideo.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVideoLoaded && mVideoStarted && vVideo.isPlaying()) {
			Log.v(TAG, "onPause: pause video");
			vVideo.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping queued actions keeps a pending send from running after destruction.
		mPendingActions.clear();
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public boolean onBackPressed() {
		boolean intercept;
		// Returns false on the main controls so the host handles back. Otherwise it returns to the
		// main controls and consumes the press.
		if (mCurrentControl == mComposeControls) {
			intercept = false;
		} else {
			intercept = true;
			showComposeControl();
		}
		return intercept;
	}

	public void startVideo() {
		Log.v(TAG, "startVideo");
		// The flag is set before the checks so that a video loaded later, or a later onResume,
		// still honours the request.
		mVideoStarted = true;
		if (mVideoLoaded && !vVideo.isPlaying()) {
			vVideo.start();
		}

		if (mSubviewsController != null) {
			mSubviewsController.startVideo();
		} else {
			mOnSubviewsControllerCreated = new Runnable() {
				@Override
				public void run() {
					mSubviewsController.startVideo();
				}
			};
		}
	}

	/**
	 * Mirrors startVideo: clears the flag, pauses a playing loaded video, and forwards or defers
	 * the pause to the controller.
	 */
	public void pauseVideo() {
		Log.v(TAG, "pauseVideo");
		mVideoStarted = false;
		if (mVideoLoaded && vVideo.isPlaying()) {
			vVideo.pause();
		}

		if (mSubviewsController != null) {
			mSubviewsController.pauseVideo();
		} else {
			mOnSubviewsControllerCreated = new Runnable() {
				@Override
				public void run() {
					mSubviewsController.pauseVideo();
				}
			};
		}
	}

	/*
	 * Selection controls.
	 */

	public void selectBackgroundControl() {
		changeCurrentControl(mBackgroundControl, ComposeBackgroundFragment.TAG);
	}

	public void selectOverlayControl() {
		// Raising the overlay also puts it first in onTouch's hit order and after the other layers
		// in createSubviewArray.
		moveUp(vOverlay);
		changeCurrentControl(mOverlayControl, ComposeOverlayFragment.TAG);
	}

	public void selectDrawingControl() {
		moveUp(vDrawingStatic);
		// The static drawing is hidden while the drawing control is active, and showComposeControl
		// makes it visible again.
		vDrawingStatic.setVisibility(View.GONE);
		changeCurrentControl(mDrawingControl, ComposeDrawingFragment.TAG);
	}

	public void selectTextControl() {
		// Only reacts from the main controls, because a tap on the text view calls this at any
		// time.
		if (mCurrentControl == mComposeControls) {
			moveUp(tvText);
			tvText.setVisibility(View.GONE);
			changeCurrentControl(mTextControl, ComposeTextFragment.TAG);
		}
	}

	/**
	 * Removing and re-adding makes the view the last child, so it is drawn on top of its siblings.
	 */
	private void moveUp(@NotNull View view) {
		lWorkingArea.removeView(view);
		lWorkingArea.addView(view);
	}

	public boolean isLongDisplay() {
		return isLongDisplay;
	}

	/**
	 * Detaches the current control, then adds the target under its tag the first time or
	 * reattaches the kept instance on later calls. Main controls and the user status are then
	 * updated for the new control.
	 */
	private void changeCurrentControl(Fragment fragment, String tag) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.detach(mCurrentControl);
		Fragment addedControl = fm.findFragmentByTag(tag);
		// The tag lookup, not the fragment field, decides between add and attach.
		if (addedControl == null) {
			ft.add(R.id.lControls, fragment,
					tag);
		} else {
			ft.attach(fragment);
		}
		ft.commit();
		mCurrentControl = fragment;
		updateMainControls();
		onChangedStatus();
	}

	/**
	 * Returns to the main controls, shows any layers hidden by the drawing or text controls, and
	 * refreshes the help text, action button and status.
	 */
	public void showComposeControl() {
		getChildFragmentManager().beginTransaction()
				.detach(mCurrentControl).attach(mComposeControls).commit();
		mCurrentControl = mComposeControls;
		if (vDrawingStatic != null) {
			vDrawingStatic.setVisibility(View.VISIBLE);
		}
		if (tvText != null) {
			tvText.setVisibility(View.VISIBLE);
		}
		updateMainControls();
		updateComposeControls();
		onChangedStatus();
	}

	/**
	 * Maps the current control to the status sent to the dialog. For example, the drawing control
	 * gives DRAW_SOMETHING and the main controls give THINKING.
	 */
	private void onChangedStatus() {
		DialogUserStatus status;
		if (mCurrentControl == mBackgroundControl) {
			status = DialogUserStatus.CHOOSE_BG;
		} else if (mCurrentControl == mOverlayControl) {
			status = DialogUserStatus.CHOOSE_OVERLAY;
		} else if (mCurrentControl == mDrawingControl) {
			status = DialogUserStatus.DRAW_SOMETHING;
		} else if (mCurrentControl == mTextControl) {
			status = DialogUserStatus.WRITE_TEXT;
		} else {
			status = DialogUserStatus.THINKING;
		}
		getMessagesActivity().trySendStatus(status);
	}

	public DrawingStack getDrawingStack() {
		return mDrawingStack;
	}

	public CharSequence getText() {
		return tvText.getText();
	}

	public void setText(CharSequence text) {
		tvText.setText(text);
	}

	public void setTypefaceIndex(int typefaceIndex) {
		mTypefaceIndex = typefaceIndex;
		Typeface typeface = ComposeTypefaces.getTypeface(getActivity(), typefaceIndex);
		tvText.setTypeface(typeface);
	}

	public void setTextColor(int color) {
		tvText.setTextColor(color);
	}

	/**
	 * Progress is shown first, so sends made during the load are queued. isMovie throws
	 * IllegalStateException when the MIME type cannot be determined.
	 */
	public void setBackground(ResourceObject resourceObject) {
		mBackgroundResource = resourceObject;
		showProgress();
		String url = resourceObject.getUrl();
		if (isMovie(url)) {
			Log.v(TAG, "setBackground: video");
			setupVideoBackground(url);
		} else {
			Log.v(TAG, "setBackground: usual");
			boolean isFromAssets = Utils.isFromAssets(url);
			// Asset URLs are rewritten here and later loaded through loadContentFromAssets.
			if (isFromAssets) {
				url = Utils.pickOutAssetsUri(url);
			}
			ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(getActivity(), url);

			builder.setView(vBackground);
			builder.setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableComposeContent>(){
				@Override
				public void onImageLoaded(CacheableComposeContent drawable){
					Log.v(TAG, "background loaded");
					float w = drawable.getWidth();
					float h = drawable.getHeight();
					// Fits the image into the working area in normalized units, treating the area
					// as 2:3 width to height. A 400x800 image is taller than 2:3, so nW =
					// 1.5*400/800 = 0.75 and it sits at x 0.125 at full height. An 800x600 image
					// gives nH = 600/1200 = 0.5 at y 0.25 and full width.
					if (h / 1.5 > w) {
						// Attach to height
						float nW = 1.5f * w / h;
						setBackgroundCoordinated((1.0f - nW) / 2f, 0.0f, nW, 1.0f);
					} else {
						// Attach to width
						float nH = h / (1.5f * w);
						setBackgroundCoordinated(0.0f, (1.0f - nH) / 2f, 1.0f, nH);
					}
					hideProgress();
					runPendingActions();
				}
			});

			// Old content is cleared and any video is stopped and unset, so only the image layer
			// shows while the new image loads.
			vBackground.setCacheableContent(null);
			vBackground.setVisibility(View.VISIBLE);

			vVideo.setVisibility(View.GONE);
			if (vVideo.isPlaying()) {
				vVideo.stopPlayback();
			}
			vVideo.setVideoURI(null);

			if (isFromAssets) {
				mImageLoader.loadContentFromAssets(getResources(), builder.build());
			} else {
				mImageLoader.loadContent(builder.build());
			}
			// With no video loaded, onResume and onPause leave the video view alone.
			mVideoLoaded = false;
		}
	}

	/**
	 * Swaps to the video layer, sizes it from the file's metadata and starts playback at once.
	 * Progress is hidden immediately, so pending actions here drain only from the completion or
	 * error callbacks.
	 */
	private void setupVideoBackground(String url) {
		vBackground.setCacheableContent(null);
		vBackground.setVisibility(View.GONE);

		vVideo.setVisibility(View.VISIBLE);
		vVideo.setVideoURI(Uri.parse(url));
		hideProgress();
		vVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The first completion turns on looping and restarts the video, so the background
				// repeats from then on.
				if (mp != null && !mp.isLooping()) {
					mp.setLooping(true);
					mp.start();
				}
				runPendingActions();
			}
		});
		vVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
				try {
					throw new RuntimeException("Error in loading video: " +
							"what=" + what + ", extra=" + extra);
				} catch (RuntimeException e) {
					HipeApplication.sendErrorWithoutLogs(e);
					runPendingActions();
					return false;
				}
			}
		});

		/*
		 * Set correct size of video.
		 */
		ParcelFileDescriptor fd = null;
		// If the file cannot be opened, the size is not read and the video fills the working area
		// (2:3, as the area is treated).
		int w = 2;
		int h = 3;
		try {
			fd = getActivity().getContentResolver().openFileDescriptor(Uri.parse(url), "r");
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Can get video resolution because of can't open file");
		}
		if (fd != null) {
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(fd.getFileDescriptor());
			String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			try {
				metaRetriever.release();
				fd.close();
			} catch (IOException e) {
				Log.e(TAG, "Can't close video file", e);
			}
			w = Integer.valueOf(width);
			h = Integer.valueOf(height);
			// Width and height are swapped before building the subview
			int tmp = w;
			w = h;
			h = tmp;
		}
		// The subview carries the URL and dimensions sent with the message. updateVideoCoordinates
		// then sizes the view from it.
		mVideoBackgroundSubview = SubviewConverter.createVideoBackgroundSubview(url, w, h);
		updateVideoCoordinates();

		vVideo.start();
		mVideoLoaded = true;
	}

	/**
	 * Turns the checked MIME exception into IllegalStateException, so every caller fails hard on
	 * an undeterminable URL.
	 */
	private boolean isMovie(@NotNull String url) {
		try {
			return MimeTypeUtils.isMovie(getActivity(), url);
		} catch (CantDetermineMimeTypeException e) {
			throw new IllegalStateException("Application can not determine mime type by url = " + url + ", you should cache file on device first!", e);
		}
	}

	private void setBackgroundCoordinated(float x, float y, float width, float height) {
		setContentCoordinates(vBackground, x, y, width, height);
	}

	/**
	 * Converts normalized coordinates to pixels through the shared Normalizer, truncating each to
	 * int.
	 */
	private void setContentCoordinates(@NotNull ContentView view, float x, float y, float width, float height) {
		Normalizer normalizer = HipeApplication.getNormaliser();

		int _x = (int) normalizer.fromNormalizedX(x);
		int _y = (int) normalizer.fromNormalizedY(y);
		int _width = (int) normalizer.fromNormalizedWidth(width);
		int _height = (int) normalizer.fromNormalizedHeight(height);

		view.setContentX(_x);
		view.setContentY(_y);
		view.setContentWidth(_width);
		view.setContentHeight(_height);
	}

	/**
	 * Treats the subview's size entries as fractions of the parent's measured size. For example, a
	 * 720x1080 parent with size 1.0 and 0.5 gives 720x540. Before the parent is measured, both
	 * dimensions come out as 0.
	 */
	private void updateVideoCoordinates() {
		View parent = (View) vVideo.getParent();
		int parentWidth = parent.getMeasuredWidth();
		int parentHeight = parent.getMeasuredHeight();

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vVideo.getLayoutParams();
		params.width = (int) (parentWidth * mVideoBackgroundSubview.size[0]);
		params.height = (int) (parentHeight * mVideoBackgroundSubview.size[1]);
		vVideo.requestLayout();
	}

	public void setOverlay(ResourceObject resourceObject) {
		mOverlayResource = resourceObject;
		showProgress();
		ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory.createTaskBuilder(getActivity(), resourceObject.getUrl());

		builder.setView(vOverlay);
		builder.setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableComposeContent>(){
			@Override
			public void onImageLoaded(CacheableComposeContent drawable) {
				float w = drawable.getWidth();
				float h = drawable.getHeight();
				// Same fit as the background but at half scale and centred. A 400x800 image gives
				// width 0.375 at x 0.3125, with y 0.25 and height 0.5. An 800x600 image gives
				// height 0.25 at y 0.375, with x 0.25 and width 0.5.
				if (h / 1.5 > w) {
					// Attach to height
					float nW = 1.5f * w / h;
					setOverlayCoordinated((1.0f - nW / 2) / 2f, 0.25f, nW / 2, 0.5f);
				} else {
					// Attach to width
					float nH = h / (1.5f * w);
					setOverlayCoordinated(0.25f, (1.0f - nH / 2) / 2f, 0.5f, nH / 2);
				}
				hideProgress();
				runPendingActions();
			}
		});

		vOverlay.setCacheableContent(null);
		mImageLoader.loadContent(builder.build());
	}

	/**
	 * Same conversion as setContentCoordinates, applied to vOverlay.
	 */
	private void setOverlayCoordinated(float x, float y, float width, float height) {
		Normalizer normalizer = HipeApplication.getNormaliser();

		int _x = (int) normalizer.fromNormalizedX(x);
		int _y = (int) normalizer.fromNormalizedY(y) ;
		int _width = (int) normalizer.fromNormalizedWidth(width);
		int _height = (int) normalizer.fromNormalizedHeight(height);

		vOverlay.setContentX(_x);
		vOverlay.setContentY(_y);
		vOverlay.setContentWidth(_width);
		vOverlay.setContentHeight(_height);
	}

	private void updateComposeControls() {
		// With nothing composed, the help is visible and the host's action button is disabled.
		boolean isHelpVisible = !hasNotEmptyContent();
		if (isHelpVisible) {
			setEnabledActionButton(false);
			mComposeControls.setHelpVisibility(View.VISIBLE);
		} else {
			setEnabledActionButton(true);
			mComposeControls.setHelpVisibility(View.GONE);
		}
	}

	public boolean hasNotEmptyContent() {
		// Any one of drawing, text, background or overlay is enough to count as content.
		return mDrawingStack.isEmpty() == false || TextUtils.isEmpty(tvText.getText()) == false
				|| mBackgroundResource != null || mOverlayResource != null;
	}

	private void updateMainControls() {
		// The host's main controls and paging are enabled only while the main compose controls are
		// shown.
		if (mCurrentControl == mComposeControls) {
			showMainControls();
			setVerticalScrolling(true);
			setHorizontalScrolling(true);
		} else {
			hideMainControls();
			setVerticalScrolling(false);
			setHorizontalScrolling(false);
		}
	}

	private void setEnabledActionButton(boolean enable) {
		Intent intent = new Intent(MessageListActivity.ACTION_ENABLE_ACTION_BUTTON);
		intent.putExtra(MessageListActivity.EXTRA_ENABLE_ACTION_BUTTON, enable);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void showMainControls() {
		Intent intent = new Intent(MessageListActivity.ACTION_SHOW_MAIN_CONTROLS);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void hideMainControls() {
		Intent intent = new Intent(MessageListActivity.ACTION_HIDE_MAIN_CONTROLS);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void setDisallowIntercept(boolean disallowIntercept) {
		Intent intent = new Intent(MessageListActivity.ACTION_SET_DISALLOW_INTERCEPT);
		intent.putExtra(MessageListActivity.EXTRA_DISALLOW_INTERCEPT, disallowIntercept);
		// Sent synchronously, unlike the other broadcasts, so the host applies it before this
		// touch event is handled further.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
	}

	private void setVerticalScrolling(boolean enable) {
		Intent intent = new Intent(MessageListActivity.ACTION_ENABLE_VERTICAL_SCROLLING);
		intent.putExtra(MessageListActivity.EXTRA_ENABLE_SCROLLING, enable);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void setHorizontalScrolling(boolean enable) {
		Intent intent = new Intent(MessageListActivity.ACTION_ENABLE_HORIZONTAL_SCROLLING);
		intent.putExtra(MessageListActivity.EXTRA_ENABLE_SCROLLING, enable);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/*
	 * Sending procedure.
	 */

	public void sendMessage() {
		// Does nothing when nothing has been composed.
		if (hasNotEmptyContent()) {
			// Go further.
			Runnable action = new Runnable() {
				@Override
				public void run() {
					// A non-empty drawing is serialized through the host's offline spice manager
					// first, and its listener continues the send on success.
					if (mDrawingStack == null || mDrawingStack.isEmpty()) {
						continueSendMessage();
					} else {
						DrawingSerializeRequest request = new DrawingSerializeRequest(mDrawingStack);
						DrawingSerializeRequestListener listener = new DrawingSerializeRequestListener();
						getMessagesActivity().getOfflineSpiceManager().execute(request, listener);
					}
				}
			};

			// While a background or overlay is still loading, the send waits in the queue until a
			// load callback drains it.
			if (isProgressShown()) {
				mPendingActions.offer(action);
			} else {
				action.run();
			}
		}
	}

	private void runPendingActions() {
		// Drains in FIFO order. Actions queued while draining also run before the loop ends.
		while (mPendingActions.isEmpty() == false) {
			Runnable action = mPendingActions.poll();
			action.run();
		}
	}

	private void logStats() {
		StringBuilder str = new StringBuilder();
		// Builds comma-terminated tokens. A library background plus text gives "bg_library,text,".
		// Resources not from the camera or library also log their own event with the URL.
		if (mBackgroundResource != null) {
			if (mBackgroundResource.resourceFrom == Constants.RES_FROM_CAMERA) {
				str.append("bg_camera,");
			} else if (mBackgroundResource.resourceFrom == Constants.RES_FROM_LIBRARY) {
				str.append("bg_library,");
			} else {
				str.append("bg,");
				Map<String, String> map = new HashMap<>();
				map.put("url", mBackgroundResource.getUrl());
				FlurryAgent.logEvent("Background", map);
			}
		}

		if (mOverlayResource != null) {
			if (mOverlayResource.resourceFrom == Constants.RES_FROM_CAMERA) {
				str.append("ov_camera,");
			} else if (mOverlayResource.resourceFrom == Constants.RES_FROM_LIBRARY) {
				str.append("ov_library,");
			} else {
				str.append("ov,");
				Map<String, String> map = new HashMap<>();
				map.put("url", mOverlayResource.getUrl());
				FlurryAgent.logEvent("Overlay", map);
			}
		}
		if (mDrawingFileUri != null) {
			str.append("draw,");
		}
		if (!TextUtils.isEmpty(tvText.getText())) {
			str.append("text,");
		}
		Map<String, String> map = new HashMap<>();
		map.put("compose", str.toString());
		FlurryAgent.logEvent("Message", map);
	}

	/**
	 * On failure, an error dialog is shown and nothing is sent. On success, the drawing URL is
	 * stored so that createSubviewArray adds the drawing.
	 */
	private class DrawingSerializeRequestListener
			implements RequestListener<UrlResponse> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			Log.e(TAG, "Error in serialization", spiceException);
			getMessagesActivity().showErrorDialog(getString(R.string.error_server));
		}

		@Override
		public void onRequestSuccess(UrlResponse urlResponse) {
			mDrawingFileUri = urlResponse.url;
			continueSendMessage();
		}
	}

	private void continueSendMessage() {
		logStats();

		Message message = new Message();
		ArrayList<Subview> subviews = createSubviewArray();
		message.setSubviews(subviews);

		// Preselected friends and groups are used when both are non-null. With no dialog users,
		// the contact picker opens and its result returns through the Receiver. Otherwise the
		// dialog users become friends: three users become one group of three with no direct
		// friends, and two users become two friends.
		final ArrayList<DialogUser> users = getMessagesActivity().getDialogUsers();
		ArrayList<Friend> selectedFriends = getMessagesActivity().getFriends();
		ArrayList<Group> selectedGroups = getMessagesActivity().getGroups();
		if (selectedFriends != null && selectedGroups != null) {
			continueSendMessage(message, selectedFriends, selectedGroups);
		} else if (users == null) {
			selectContacts(message);
		} else {
			boolean isGroup = (users.size() > 2);
			ArrayList<Friend> friends = new ArrayList<>();
			for (DialogUser user : users) {
				Friend friend = new Friend();
				friend.user = new User();
				friend.user.id = user.id;
				friends.add(friend);
			}
			if (isGroup) {
				Group group = new Group(friends);
				ArrayList<Group> groups = new ArrayList<>();
				groups.add(group);
				continueSendMessage(message, new ArrayList<Friend>(), groups);
			} else {
				continueSendMessage(message, friends, new ArrayList<Group>());
			}
		}
	}

	private ArrayList<Subview> createSubviewArray() {
		// Background comes first, then overlay, drawing and text in working-area child order, so
		// the message keeps the on-screen stacking. Each layer is added only when it has content.
		ArrayList<Subview> subviews = new ArrayList<>();
		if (mBackgroundResource != null) {
			String url = mBackgroundResource.getUrl();
			Subview backgroundSubview;
			// A movie background needs the stored video subview, and an image background needs
			// loaded content. Either gap throws IllegalStateException.
			if (isMovie(url)) {
				if (mVideoBackgroundSubview == null) {
					throw new IllegalStateException("mVideoBackgroundSubview can not be null");
				}
				backgroundSubview = mVideoBackgroundSubview;
			} else {
				if (vBackground.getContent() == null) throw new IllegalStateException("content in vBackground can not be null");
				backgroundSubview = mSubviewConverter.createBackgroundFromResource(mBackgroundResource, vBackground);
			}
			subviews.add(backgroundSubview);
		}

		int count = lWorkingArea.getChildCount();
		for (int i = 0; i < count; ++i) {
			View v = lWorkingArea.getChildAt(i);
			if (v == vOverlay && mOverlayResource != null) {
				Subview overlaySubview = mSubviewConverter
						.createOverlayFromResource(mOverlayResource, vOverlay);
				subviews.add(overlaySubview);
			} else if (v == vDrawingStatic && mDrawingFileUri != null) {
				Subview drawingSubview = mSubviewConverter.createDrawingSubview(mDrawingFileUri);
				subviews.add(drawingSubview);
			} else if (v == tvText && !TextUtils.isEmpty(tvText.getText())) {
				Subview textSubview = mSubviewConverter.createText(tvText, mTypefaceIndex);
				subviews.add(textSubview);
			}
		}
		return subviews;
	}

	private void selectContacts(Message message) {
		// The request code lets the Receiver accept only the result meant for this screen.
		Intent intent = Intents.showSelectContact(getActivity(), message,
				Constants.REQ_SELECT_CONTACTS_FOR_COMPOSE);
		startActivity(intent);
	}

	private void continueSendMessage(@NotNull Message message, @NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
		// Reports the sending status, hands the message off by local broadcast and finishes the
		// host activity.
		getMessagesActivity().trySendStatus(DialogUserStatus.SENDING);
		Intent intent = Intents.sendMessage(getActivity(), message, friends, groups);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		getActivity().finish();
	}

	/*
	 * Touching.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The previous copy is recycled before a new one is obtained, so only one held
				// event exists at a time.
				if (mFirstTouch != null) {
					mFirstTouch.recycle();
				}
				mFirstTouch = MotionEvent.obtain(event);
				int count = lWorkingArea.getChildCount();
				/*
				 * Checking of item is under current pointer.
				 */
				for (int i = count - 1; i >= 0; --i) {
					View child = lWorkingArea.getChildAt(i);
					if (child == tvText) {
						boolean isInTouch = checkTransformedTouchEvent(tvText, tvText, event);
						// Host interception is disallowed only when a view claims the touch,
						// leaving it free to scroll otherwise.
						setDisallowIntercept(isInTouch);
						if (isInTouch) {
							mTouchingView = tvText;
							dispatchTransformedTouchEvent(tvText, event);
							return true;
						}
					} else if (child == vOverlay) {
						boolean isInTouch = checkTransformedTouchEvent(vOverlay, vOverlay, event);
						setDisallowIntercept(isInTouch);
						if (isInTouch) {
							mTouchingView = vOverlay;
							dispatchTransformedTouchEvent(vOverlay, event);
							return true;
						}
					}
				}
				// When nothing is hit, the text view still gets the down event so a later tap can
				// reach it.
				dispatchTransformedTouchEvent(tvText, event);
			} break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The claiming view gets the end of its gesture. Otherwise a short movement is
				// treated as a tap for the text view: with a squared slop of 64, a move of (5,5)
				// gives 50 and is delivered, while (6,6) gives 72 and is dropped.
				if (mTouchingView != null) {
					dispatchTransformedTouchEvent(mTouchingView, event);
					mTouchingView = null;
				} else {
					float dx = mFirstTouch.getX() - event.getX();
					float dy = mFirstTouch.getY() - event.getY();
					float distance = dx * dx + dy * dy;
					if (distance < mTouchSlopSquare) {
						dispatchTransformedTouchEvent(tvText, event);
					}
				}
				break;

			default:
				// Moves go to the claiming view with interception kept off, or to the text view
				// when nothing was claimed.
				if (mTouchingView != null) {
					setDisallowIntercept(true);
					dispatchTransformedTouchEvent(mTouchingView, event);
				} else {
					dispatchTransformedTouchEvent(tvText, event);
				}
		}
		// Always consuming keeps every later event of the gesture coming to this listener.
		return true;
	}

	/**
	 * Moves the event into the child's own coordinates: first subtract the child's position, then
	 * undo its rotation and scale with the inverted matrix. If the matrix cannot be inverted, only
	 * the offset is applied. The child receives a copy, so the caller's event is left unchanged;
	 * the copy goes back to the pool afterwards.
	 */
	private void dispatchTransformedTouchEvent(@NotNull View child, MotionEvent event) {
		float offsetX = -child.getX();
		float offsetY = -child.getY();

		MotionEvent transformedEvent = MotionEvent.obtain(event);
		transformedEvent.offsetLocation(offsetX, offsetY);
		mInverseMatrix.reset();
		boolean isInverted = child.getMatrix().invert(mInverseMatrix);
		if (isInverted) {
			transformedEvent.transform(mInverseMatrix);
		}
		child.onTouchEvent(transformedEvent);
		transformedEvent.offsetLocation(-offsetX, -offsetY);
		transformedEvent.recycle();
	}

	/**
	 * Unlike dispatch, this shifts the caller's own event by the child's position and shifts it
	 * back afterwards, without copying it or undoing rotation. Any further transform is left to
	 * the checker.
	 */
	private boolean checkTransformedTouchEvent(@NotNull View child, @NotNull TouchChecker checker, MotionEvent event) {
		float offsetX = -child.getX();
		float offsetY = -child.getY();
		event.offsetLocation(offsetX, offsetY);
		boolean result = checker.checkTouchEvent(event);
		event.offsetLocation(-offsetX, -offsetY);
		return result;
	}

	private final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A chosen background is applied and the main controls are shown again.
			switch (action) {
				case MessageListActivity.ACTION_SET_COMPOSE_BACKGROUND:
					ResourceObject resourceObject = intent.getParcelableExtra(MessageListActivity.EXTRA_RESOURCE_OBJECT);
					setBackground(resourceObject);
					showComposeControl();
					break;
				case Constants.ACTION_CONTACTS_SELECTED:
					int requestId = intent.getIntExtra(Constants.EXTRA_REQUEST_ID, -1);
					// Only results with the request id used in selectContacts are handled.
					// Missing extras throw.
					if (requestId == Constants.REQ_SELECT_CONTACTS_FOR_COMPOSE) {
						Message message = intent.getParcelableExtra(Constants.EXTRA_MESSAGE);
						ArrayList<Friend> friends = intent.getParcelableArrayListExtra(Constants.EXTRA_FRIENDS);
						ArrayList<Group> groups = intent.getParcelableArrayListExtra(Constants.EXTRA_GROUPS);
						if (message == null || friends == null || groups == null) {
							throw new IllegalStateException("In result after selecting contacts objects can't be null");
						}
						continueSendMessage(message, friends, groups);
					}
					break;
			}
		}
	}

	/*
	 * ProgressCallback
	 */
	protected void setProgressView(View progressView) {
		mProgressView = progressView;
	}

	@Override
	public void showProgress() {
		if (mProgressView != null) {
			mProgressView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideProgress() {
		if (mProgressView != null) {
			mProgressView.setVisibility(View.GONE);
		}
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible, so a detached or
	 * hidden parent counts as not loading.
	 */
	protected boolean isProgressShown() {
		return mProgressView != null && mProgressView.isShown();
	}

	/**
	 * The host must be a MessageListActivity, or this cast throws ClassCastException.
	 */
	public MessageListActivity getMessagesActivity() {
		return (MessageListActivity) getActivity();
	}

	/**
	 * Carries text appearance through the instance-state bundle. mSubviews is not written to the
	 * parcel and survives only in memory through mSavedState.
	 */
	private static class SavedState implements Parcelable {

		public static Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		ArrayList<Subview> mSubviews;
		float textSize;
		int textColor;
		CharSequence text;
		int typefaceId;
		float textRotation;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeFloat(textSize);
			dest.writeInt(textColor);
			// Written as a plain string, so any styling spans on the text are lost.
			dest.writeString(text.toString());
			dest.writeInt(typefaceId);
			dest.writeFloat(textRotation);
		}

		private SavedState() {
		}

		/**
		 * Fields must be read in the same order writeToParcel writes them.
		 */
		private SavedState(Parcel in) {
			textSize = in.readFloat();
			textColor = in.readInt();
			text = in.readString();
			typefaceId = in.readInt();
			textRotation = in.readFloat();
		}
	}
}
