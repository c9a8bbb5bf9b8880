/*
 * Shows one Message by handing its subviews to a SubviewsController built over the inflated
 * background, video, drawing, overlay and text views, while the fragment itself routes touches on
 * the working area. The Message is read from the fragment arguments in onCreate, but the
 * controller only exists after onCreateView, so a video start or pause requested earlier is held
 * as one pending Runnable and run once the controller is built. The controller reports loading
 * through showProgress and hideProgress, and a "was read" status asked for while progress is
 * visible waits for the next hideProgress. A tap that hits no linked subview shows the
 * share-and-forward button, which a Handler fades out again after five seconds.
 */
package im.hipe.fragment;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenteren.imageControl.CacheableVideoView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.animation.AnimUtils;

import im.hipe.R;
import im.hipe.activity.MessageListActivity;
import im.hipe.application.HipeApplication;
import im.hipe.controller.SubviewsController;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.Message;
import im.hipe.model.Subview;
import im.hipe.processing.SubviewConverter;
import im.hipe.utils.UriInterceptions;
import im.hipe.view.ComposeTextView;
import im.hipe.view.ContentView;
import im.hipe.view.TouchChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MessageFragment extends Fragment implements View.OnTouchListener, SubviewsController.ProgressCallback, SubviewsController.SetupLinkCallback {

    private static final String TAG = "hipe.MessageFragment";
    private static final boolean DEBUG = false;

    /**
     * Bundle key for the Message; onCreate reads it back, so the Message is restored from the
     * arguments when the platform recreates the fragment.
     */
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * Milliseconds the share-and-forward button stays visible after the last empty-area tap; each
     * new tap restarts the countdown.
     */
    private static final int HIDE_SHARE_AND_FORWARD_DELAY = 5000;

    private Message mMessage;

    private ImageLoader mImageLoader;

    private ContentView vBackground;
    private CacheableVideoView vVideo;
    private ContentView vDrawing;
    private ContentView vOverlay;
    private ComposeTextView tvText;
    private View mProgressBar;
    private RelativeLayout lWorkingArea;

    private boolean mVideoLoaded = false;
    private boolean mVideoStarted = false;

    private View vShareAndForward;
    private SubviewConverter mSubviewConverter;
    private HideShareAndForwardAction mHideShareAndForwardAction;
    private Handler mHandler;

    /**
     * Views whose subview has a non-empty link, kept up to date by setupLink; onTouch only hands
     * an ACTION_DOWN to children found in this set.
     */
    private Set<View> mTouchableViews = new HashSet<>();

    private SubviewsController mSubviewsController;
    private ArrayList<Subview> mSubviews;

    /**
     * Holds at most one deferred call: a second startVideo or pauseVideo before the controller
     * exists replaces the first, so only the latest request runs.
     */
    private Runnable mOnSubviewsControllerCreated;

    /**
     * Child that took the current gesture's ACTION_DOWN; every later event of that gesture goes to
     * it until UP or CANCEL clears it.
     */
    private View mTouchingView;

    /**
     * Non-null only while a "was read" status is waiting for hideProgress.
     */
    private SendWasReadStateAction mSendWasReadStateAction;

    /**
     * Used when the platform recreates the fragment; the Message then comes from the saved
     * arguments.
     */
    public MessageFragment() {
    }

    /**
     * Puts the Message into the arguments as well as the field, so onCreate can read it on first
     * creation and after recreation.
     */
    public MessageFragment(@NotNull Message message) {
        super();
        mMessage = message;
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MESSAGE, message);
        setArguments(args);
    }

    /**
     * Swaps the shown Message: updates the field, the subview list and the arguments (created if
     * absent), then gives the new subviews to the controller, so it must only be called after
     * onCreateView has built mSubviewsController.
     */
    public void setMessage(@NotNull Message message) {
        mMessage = message;

        mSubviews = mMessage.getSubviews();
        Bundle args;
        if (getArguments() != null) {
            args = getArguments();
        } else {
            args = new Bundle();
            setArguments(args);
        }
        args.putParcelable(EXTRA_MESSAGE, message);

        mSubviewsController.setSubviews(mSubviews);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMessage = getArguments().getParcelable(EXTRA_MESSAGE);

        // A fragment whose arguments carry no Message stops here rather than later when the
        // controller is given subviews.
        if (mMessage == null) {
            throw new IllegalStateException("message is null");
        }
        mSubviews = mMessage.getSubviews();

        mImageLoader = ImageLoader.getWrappedInstance(getActivity());
        mSubviewConverter = HipeApplication.getSubviewConverter();
        mHideShareAndForwardAction = new HideShareAndForwardAction();
        // Created on the thread running onCreate, so the delayed hide action runs on that same
        // thread, where the view can be changed.
        mHandler = new Handler();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_item, container, false);

        lWorkingArea = ((RelativeLayout) v.findViewById(R.id.lWorkingArea));
        // The working area receives every touch itself; onTouch decides which child, if any, sees
        // it.
        lWorkingArea.setOnTouchListener(this);

        vVideo = (CacheableVideoView) v.findViewById(R.id.vVideo);

        vDrawing = (ContentView) v.findViewById(R.id.vDrawing);
        vDrawing.setPreventTouches(true);

        vBackground = (ContentView) v.findViewById(R.id.vBackground);
        vOverlay = (ContentView) v.findViewById(R.id.vOverlay);
        vOverlay.setPreventTouches(true);

        tvText = (ComposeTextView) v.findViewById(R.id.tvText);
        tvText.setEnabled(false);

        mProgressBar = v.findViewById(R.id.progressBar);

        vShareAndForward = v.findViewById(R.id.ivShareAndForward);
        vShareAndForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
        // Hidden until a tap on the empty area calls makeShareAndForwardVisible.
        vShareAndForward.setVisibility(View.GONE);

        mSubviewsController = new SubviewsController.Builder()
            .setBackgroundView(vBackground)
            .setOverlayView(vOverlay)
            .setDrawingView(vDrawing)
            .setVideoView(vVideo)
            .setTextView(tvText)
            .setWorkingAreaLay(lWorkingArea)
            .build(getActivity());
        // Callbacks are registered before the subviews are handed over, so any progress or link
        // callback made while setting them up reaches this fragment.
        mSubviewsController.setProgressCallback(this);
        mSubviewsController.setSetupLinkCallback(this);
        mSubviewsController.setSubviews(mSubviews);

        // Runs the start or pause that arrived before the controller existed, then clears it so it
        // runs once only.
        if (mOnSubviewsControllerCreated != null) {
            mOnSubviewsControllerCreated.run();
            mOnSubviewsControllerCreated = null;
        }

        return v;
    }

    public @NotNull Message getMessage() {
        return mMessage;
    }

    /**
     * Starts at once when the view exists; otherwise queues the call for onCreateView, replacing
     * any queued pause.
     */
    public void startVideo() {
        Log.v(TAG, "startVideo");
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
     * Pauses at once when the view exists; otherwise queues the call for onCreateView, replacing
     * any queued start.
     */
    public void pauseVideo() {
        Log.v(TAG, "pauseVideo");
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

    /**
     * Before onCreateView mProgressBar is null, so the status is sent at once.
     */
    public void tryToSendStateWasRead() {
        // While the subviews' progress shows, the status is sent on the next hideProgress instead.
        if (mProgressBar == null || mProgressBar.getVisibility() != View.VISIBLE) {
            // rendering done
            getMessagesActivity().trySendStatus(DialogUserStatus.WAS_READ);
        } else {
            mSendWasReadStateAction = new SendWasReadStateAction();
        }
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
        // Sends the waiting status, then clears it so a later hideProgress sends nothing more.
        if (mSendWasReadStateAction != null) {
            mSendWasReadStateAction.run();
            mSendWasReadStateAction = null;
        }
    }

    @Override
    public void setupLink(@NotNull final Subview subview, @NotNull View view) {
        if (! TextUtils.isEmpty(subview.link)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubviewClick(subview);
                }
            });
            mTouchableViews.add(view);
        } else {
            view.setOnClickListener(null);
            // setOnClickListener makes a view clickable even for null; a clickable view would
            // take the taps meant for the working area.
            view.setClickable(false);
            mTouchableViews.remove(view);
        }
    }

    /**
     * Throws on a null link, but setupLink only attaches this handler when the link is non-empty.
     * If UriInterceptions handles the parsed URI the hosting activity is finished; otherwise a
     * "coming soon" dialog is shown.
     */
    private void onSubviewClick(@NotNull Subview subview) {
        if (subview.link == null) {
            throw new IllegalArgumentException("Link is null in subview: " + subview);
        }
        boolean handled = UriInterceptions.handleUri(getActivity(), Uri.parse(subview.link));
        if (handled) {
            getActivity().finish();
        } else {
            getMessagesActivity().showDialog(null, getString(R.string.message_coming_soon));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction() is not masked, so pointer-down and pointer-up events of extra fingers carry
        // index bits, match neither case label and are forwarded by the default branch.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Walks the children from last to first, the topmost drawn first, so the view on
                // top wins; only a linked tvText, vDrawing or vOverlay qualifies, and the cast
                // relies on those views implementing TouchChecker.
                int count = lWorkingArea.getChildCount();
                for (int i = (count - 1); i >= 0; --i) {
                    View child = lWorkingArea.getChildAt(i);
                    if ((mTouchableViews.contains(child)) &&
                            ((child == tvText) || (child == vDrawing) || (child == vOverlay))
                            ) {
                        TouchChecker checker = (TouchChecker) child;
                        boolean touched = checkTransformedTouchEvent(child, checker, event);
                        if (touched) {
                            mTouchingView = child;
                            dispatchTransformedTouchEvent(child, event);
                            break;
                        }
                    }
                }
                // When no linked view is hit mTouchingView stays null, so the matching ACTION_UP
                // counts as a tap on the empty area.
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchingView != null) {
                    dispatchTransformedTouchEvent(mTouchingView, event);
                    // Received text is disabled so that it can't be moved, and a disabled
                    // ComposeTextView sees no taps: a lift on a linked text performs its click here.
                    if (mTouchingView == tvText && action == MotionEvent.ACTION_UP) {
                        tvText.performClick();
                    }
                    mTouchingView = null;
                } else if (action == MotionEvent.ACTION_UP) {
                    // Only a real lift shows the button; a cancelled gesture with no touched view
                    // does nothing.
                    performClick();
                }
                break;
            default:
                if (mTouchingView != null) {
                    dispatchTransformedTouchEvent(mTouchingView, event);
                }
                break;
            }

        // Always consumes the event, so the working area keeps receiving the rest of the gesture.
        return true;
    }

    private void performClick() {
        makeShareAndForwardVisible();
    }

    /**
     * removeCallbacks before postDelayed restarts the timer: taps at 0 s and at 3 s hide the
     * button at 8 s, not at 5 s.
     */
    private void makeShareAndForwardVisible() {
        vShareAndForward.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mHideShareAndForwardAction);
        mHandler.postDelayed(mHideShareAndForwardAction, HIDE_SHARE_AND_FORWARD_DELAY);
    }

    /**
     * Sends ACTION_OPEN_MENU through LocalBroadcastManager, so only receivers registered inside
     * this app see it.
     */
    private void openMenu() {
        Intent intent = new Intent(MessageListActivity.ACTION_OPEN_MENU);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Reused for every dispatch; reset() before each use clears the previous inverse.
     */
    private Matrix mInverseMatrix = new Matrix();
    /**
     * Maps a working-area event into the child's own coordinates: subtract the child's position,
     * then apply the inverse of its transform matrix. For a child at x=100 with no scale or
     * rotation, a touch at x=150 arrives as x=50. It works on a copy, so the caller's event is
     * left as it was; when the matrix can't be inverted only the offset is applied.
     */
    private void dispatchTransformedTouchEvent(@NotNull View child, MotionEvent event) {
        final float offsetX = - child.getX();
        final float offsetY = - child.getY();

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
     * Shifts the caller's event into the child's coordinates by position only, asks the checker,
     * then shifts it back so the same event can be tested against the next child and later
     * dispatched.
     */
    private boolean checkTransformedTouchEvent(@NotNull View child, @NotNull TouchChecker checker, MotionEvent event) {
        float offsetX = - child.getX();
        float offsetY = - child.getY();

        event.offsetLocation(offsetX, offsetY);
        boolean result = checker.checkTouchEvent(event);
        event.offsetLocation(-offsetX, -offsetY);
        return result;
    }

    /**
     * Fades the share-and-forward button out; posted by makeShareAndForwardVisible.
     */
    private final class HideShareAndForwardAction implements Runnable {
        @Override
        public void run() {
            AnimUtils.hide(vShareAndForward, android.R.anim.fade_out);
        }
    }

    private final class SendWasReadStateAction implements Runnable {
        @Override
        public void run() {
            getMessagesActivity().trySendStatus(DialogUserStatus.WAS_READ);
        }
    }

    /**
     * Assumes the hosting activity is a MessageListActivity; any other host makes this cast throw.
     */
    private MessageListActivity getMessagesActivity() {
        return (MessageListActivity) getActivity();
    }

}
