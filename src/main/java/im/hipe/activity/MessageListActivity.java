/*
 * Hosts a ComposeViewPager whose pages come from ComposeFragmentAdapter, with the message list as
 * the home page and video and photo camera pages beside it. The friends, groups and dialog are
 * read from each launching intent, kept for fragments to fetch through the getters, and announced
 * with a local ACTION_ON_NEW_INTENT broadcast. Fragments steer the pager through local broadcasts
 * handled by Receiver, and page changes send vertical-scrolling broadcasts back to them.
 * Horizontal swiping can only be enabled on devices that report a camera. trySendStatus reports
 * the user's dialog status to the server, and Back on the home page sends CLOSE before leaving.
 */
package im.hipe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import im.hipe.Constants;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.adapter.ComposeFragmentAdapter;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogUser;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;
import im.hipe.request.PutDialogStatusRequest;
import im.hipe.view.ComposeViewPager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MessageListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = "hipe.MessageListActivity";
	public static final String ACTION_ON_NEW_INTENT = "MessageListActivity.ACTION_ON_NEW_INTENT";
	public static final String ACTION_OPEN_MENU = "MessageListActivity.ACTION_OPEN_MENU";
	public static final String ACTION_CLOSE_MENU = "MessageListActivity.ACTION_CLOSE_MENU";
	/**
	 * Fragment can send such broadcast in order to enable/disable swiping
	 */
	public static final String ACTION_ENABLE_HORIZONTAL_SCROLLING = "MessageListActivity.ACTION_ENABLE_HORIZONTAL_SCROLLING";
	public static final String EXTRA_ENABLE_SCROLLING = "EXTRA_ENABLE_SCROLLING";
	public static final String ACTION_ENABLE_VERTICAL_SCROLLING = "MessageListActivity.ACTION_ENABLE_VERTICAL_SCROLLING";
	public static final String ACTION_ASK = "MessageListActivity.ACTION_ASK";

	public static final String ACTION_ENABLE_ACTION_BUTTON = "MessageListActivity.ACTION_ENABLE_ACTION_BUTTON";
	public static final String EXTRA_ENABLE_ACTION_BUTTON = "EXTRA_ENABLE_ACTION_BUTTON";

	private DialogObject mDialog;
	private ArrayList<Friend> mFriends;
	private ArrayList<Group> mGroups;
	private Receiver mReceiver;
	private ComposeViewPager vPager;
	private boolean hasCamera;
	/**
	 * Stays -1 until the first onPageSelected call, because the listener is attached after the
	 * initial setCurrentItem; the adapter then sees -1 as the previous position.
	 */
	private int mCurrentPosition = -1;
	private ComposeFragmentAdapter mAdapter;
	/**
	 * One-shot flag set by ACTION_CLOSE_CAMERA and cleared on the next page selection.
	 */
	private boolean mEnableSwipingAfterPageChanged;
	private Message mCurrentMessage;

	public static final String EXTRA_DISALLOW_INTERCEPT = "EXTRA_DISALLOW_INTERCEPT";
	public static final String ACTION_SET_DISALLOW_INTERCEPT = "MessageListActivity.ACTION_SET_DISALLOW_INTERCEPT";
	public static final String EXTRA_RESOURCE_OBJECT = "EXTRA_RESOURCE_OBJECT";

	public static final String ACTION_HIDE_MAIN_CONTROLS = "MessageListActivity.ACTION_HIDE_MAIN_CONTROLS";
	public static final String ACTION_SHOW_MAIN_CONTROLS = "MessageListActivity.ACTION_SHOW_MAIN_CONTROLS";

	public static final String ACTION_SET_COMPOSE_BACKGROUND = "MessageListActivity.ACTION_SET_COMPOSE_BACKGROUND";
	public static final String ACTION_CLOSE_CAMERA = "MessageListActivity.ACTION_CLOSE_CAMERA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before any setViewPagerScrolling call, since that method ANDs its argument
		// with this value.
		hasCamera = checkCameraHardware();
		setContentView(R.layout.message_list_wrapper);

		vPager = (ComposeViewPager) findViewById(R.id.composePager);
		mAdapter = new ComposeFragmentAdapter(getSupportFragmentManager(), vPager);
		vPager.setAdapter(mAdapter);
		// The message list is the home page. Back presses and ACTION_CLOSE_CAMERA both return here.
		vPager.setCurrentItem(ComposeFragmentAdapter.MESSAGE_LIST_POSITION, false);
		// Attached after the initial selection, so selecting the home page in onCreate does not
		// reach onPageSelected.
		vPager.setOnPageChangeListener(this);
		if (!hasCamera) {
			// Without a camera, later broadcasts cannot turn swiping back on, because hasCamera
			// stays false.
			setViewPagerScrolling(false);
		}

		View root = findViewById(R.id.vProgress);
		setProgressView(root);
		hideProgress();
		// The launch intent goes through the same parsing as later intents. Its broadcast is sent
		// before registerReceiver, which does not listen for that action anyway.
		onNewIntent(getIntent());
		registerReceiver();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mFriends = intent.getParcelableArrayListExtra(Constants.EXTRA_FRIENDS);
		mGroups = intent.getParcelableArrayListExtra(Constants.EXTRA_GROUPS);
		// If only one list is supplied, the other becomes empty so callers get two lists. For
		// example, groups present and friends absent gives an empty friends list. If both are
		// absent, both stay null.
		if (mFriends == null && mGroups != null) {
			mFriends = new ArrayList<Friend>();
		}

		if (mFriends != null && mGroups == null) {
			mGroups = new ArrayList<Group>();
		}

		// Replaced on every intent, so a missing extra sets mDialog to null and trySendStatus then
		// does nothing.
		mDialog = intent.getParcelableExtra(Constants.EXTRA_DIALOG);
		Intent i = new Intent(ACTION_ON_NEW_INTENT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	protected void onPause() {
		// When pausing on the video camera, the adapter is told to keep its saved videos.
		if (mCurrentPosition == ComposeFragmentAdapter.VIDEO_CAMERA_POSITION) {
			mAdapter.dontClearSavedVideosOnPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		int currentPosition = vPager.getCurrentItem();
		// From a side page, Back first returns to the message list. There the adapter gets the
		// first chance. Only if it declines is CLOSE sent and the activity left.
		if (currentPosition != ComposeFragmentAdapter.MESSAGE_LIST_POSITION) {
			vPager.setCurrentItem(ComposeFragmentAdapter.MESSAGE_LIST_POSITION, true);
		} else {
			if (!mAdapter.onBackPressed(currentPosition)) {
				// CLOSE is queued before super.onBackPressed() finishes the activity.
				trySendStatus(DialogUserStatus.CLOSE);
				super.onBackPressed();
			}
		}
	}

	private void registerReceiver() {
		mReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ENABLE_HORIZONTAL_SCROLLING);
		filter.addAction(ACTION_SET_DISALLOW_INTERCEPT);
		filter.addAction(ACTION_CLOSE_CAMERA);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				filter);
	}

	private void unregisterReceiver() {
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public DialogObject getDialog() {
		return mDialog;
	}

	public void setDialog(DialogObject dialog) {
		mDialog = dialog;
	}

	public ArrayList<DialogUser> getDialogUsers() {
		return mDialog == null ? null : mDialog.users;
	}

	public ArrayList<Friend> getFriends() {
		return mFriends;
	}

	public ArrayList<Group> getGroups() {
		return mGroups;
	}

	/**
	 * Reports status only when a dialog is loaded. If the last message was sent by this user, only
	 * SENDING goes through. CLOSE is dropped when the own status is already CLOSE or NONE, and
	 * THINKING is dropped when it is NONE. For example, with own status NONE, THINKING is dropped
	 * but SENDING is stored and sent.
	 */
	public void trySendStatus(@NotNull DialogUserStatus status) {
		if (mDialog != null) {
			Message msg = mDialog.lastMessage;
			if (msg.getUserId() == Storage.instance.getMyUid() && status != DialogUserStatus.SENDING) {
				return;
			}

			DialogUser user = mDialog.ownUser;
			DialogUserStatus dataStatus = user.getStatus();

			switch (status) {
			case CLOSE:
				// i DON'T send CLOSE statuses when i was not opened
				if (dataStatus == DialogUserStatus.CLOSE || dataStatus == DialogUserStatus.NONE) {
					return;
				}
				break;
			case THINKING:
				if (dataStatus == DialogUserStatus.NONE) {
					return;
				}
				break;
			default:
				// do nothing
				break;
			}

			// The local status changes before the request runs, so it no longer depends on the
			// server's reply.
			user.setStatus(status);
			PutDialogStatusRequest request = new PutDialogStatusRequest(mDialog.oid, status);
			// A null listener means the result of the request is not observed here.
			getSpiceManager().execute(request, null);
		}
	}

	public Message getCurrentMessage() {
		return mCurrentMessage;
	}

	public void setCurrentMessage(Message message) {
		mCurrentMessage = message;
	}

	public void setSwipingEnabled(boolean enabled) {
		setViewPagerScrolling(enabled);
	}

	private void setViewPagerScrolling(boolean enabled) {
		// Example: if hasCamera is false and enabled is true, the pager stays untouchable.
		vPager.setTouchable(hasCamera && enabled);
	}

	private void setDisallowIntercept(boolean disallowIntercept) {
		vPager.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		int prevPosition = mCurrentPosition;
		mCurrentPosition = position;
		// Set by ACTION_CLOSE_CAMERA: only the next page change re-enables swiping.
		if (mEnableSwipingAfterPageChanged) {
			mEnableSwipingAfterPageChanged = false;
			setSwipingEnabled(true);
		}

		// The adapter is told about the change after the swiping flag is handled, and it receives
		// both the old and the new position.
		mAdapter.onPageSelected(prevPosition, position);

		// Camera pages tell fragments to stop vertical scrolling and the message list re-enables
		// it. Any other position broadcasts nothing.
		switch (position) {
		case ComposeFragmentAdapter.VIDEO_CAMERA_POSITION:
		case ComposeFragmentAdapter.PHOTO_CAMERA_POSITION: {
			Intent i = new Intent(ACTION_ENABLE_VERTICAL_SCROLLING);
			i.putExtra(EXTRA_ENABLE_SCROLLING, false);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			break;
		}

		case ComposeFragmentAdapter.MESSAGE_LIST_POSITION: {
			Intent i = new Intent(ACTION_ENABLE_VERTICAL_SCROLLING);
			i.putExtra(EXTRA_ENABLE_SCROLLING, true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			break;
		}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		mAdapter.onUserInteraction();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The adapter gets first chance at each key; the default handling runs only when it
		// returns false.
		return mAdapter.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NotNull KeyEvent event) {
		return mAdapter.onKeyUp(keyCode, event) ? true : super.onKeyUp(keyCode, event);
	}

	private final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the three actions registered in registerReceiver reach this switch.
			switch (action) {
			case ACTION_SET_DISALLOW_INTERCEPT: {
				// A broadcast without the extra defaults to false, which lets the pager intercept
				// touches again.
				boolean disallowIntercept = intent.getBooleanExtra(EXTRA_DISALLOW_INTERCEPT, false);
				setDisallowIntercept(disallowIntercept);
				break;
			}

			case ACTION_ENABLE_HORIZONTAL_SCROLLING: {
				// A missing extra reads as false, so that broadcast disables swiping.
				boolean enableScrolling = intent.getBooleanExtra(EXTRA_ENABLE_SCROLLING, false);
				setViewPagerScrolling(enableScrolling);
				break;
			}

			case ACTION_CLOSE_CAMERA: {
				// Swiping is locked during the animated return to the message list and unlocked
				// by onPageSelected through the flag.
				setSwipingEnabled(false);
				mEnableSwipingAfterPageChanged = true;
				vPager.setCurrentItem(ComposeFragmentAdapter.MESSAGE_LIST_POSITION,
						true);
				break;
			}
			}
		}
	}

	private boolean checkCameraHardware() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
}
