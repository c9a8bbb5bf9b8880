/*
 * Screen for adding a friend. Either the user types a hipe id, or a user id arrives in the intent
 * extra. The Add button, the keyboard Send action or Enter all start a PostFriendRequest on the
 * spice manager with progress shown. After success in code mode, the rename screen opens for the
 * new friend and this screen closes. In user-id mode, the typed text is treated as the friend's
 * name: a RenameFriendRequest follows, and its success broadcasts the rename locally and closes
 * the screen. onNewIntent sets mUserId, which picks the mode.
 */
package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.model.Friend;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.PostFriendRequest;
import im.hipe.request.RenameFriendRequest;

import org.jetbrains.annotations.NotNull;

public class AddContactActivity extends BaseActivity {
	private EditText etHipeId;
	/**
	 * -1 means no user id was supplied, so the typed text is sent as a hipe id.
	 */
	private long mUserId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_lay);
		TextView tvYourContactId = (TextView) findViewById(R.id.tvYourHipeId);
		// Requires Storage.instance to exist with a current user set, or this dereferences null.
		User user = Storage.instance.getCurrentUser();
		tvYourContactId.setText(getString(R.string.add_contact_your_contact_id, user.code));

		etHipeId = (EditText) findViewById(R.id.etContactId);
		etHipeId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onAddClicked();
					handled = true;
				} else if (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					onAddClicked();
					handled = true;
				}
				return handled;
			}
		});
		View bAdd = findViewById(R.id.bAdd);
		bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddClicked();
			}
		});

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		setProgressView(progressBar);
		hideProgress();
		// The launching intent is routed through onNewIntent after the views exist, because it
		// calls setHint on etHipeId.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			mUserId = intent.getLongExtra(Constants.EXTRA_USER_ID, -1);
			if (mUserId != -1) {
				// In user-id mode the field collects a display name instead of a hipe id, and the
				// hint changes to match.
				etHipeId.setHint(R.string.message_mysterious_user);
			}
		}
	}

	private void onAddClicked() {
		PostFriendRequest request;
		// For example, a launch without EXTRA_USER_ID posts the typed code, while EXTRA_USER_ID=42
		// posts uid 42.
		if (mUserId == -1) {
			String code = etHipeId.getText().toString();
			request = new PostFriendRequest(code);
		} else {
			request = new PostFriendRequest(mUserId);
		}
		PostFriendRequestListener listener = new PostFriendRequestListener(this);
		getSpiceManager().execute(request, listener);
		showProgress();
	}

	private void onFriendAdded(Friend friend) {
		// Code mode hands naming to the rename screen. User-id mode renames right away with the
		// typed text.
		if (mUserId == -1) {
			Intent intent = Intents.showRenameFriend(this, friend.user.id);
			startActivity(intent);
			finish();
		} else {
			String name = etHipeId.getText().toString();
			RenameFriendRequest request = new RenameFriendRequest(mUserId, name);
			RenameFriendNameRequestListener listener = new RenameFriendNameRequestListener(this, friend.user.id, name);
			getSpiceManager().execute(request, listener);
			showProgress();
		}
	}

	private void onFriendRenamed(long friendId, String name) {
		Intent intent = Intents.actionFriendRenamed(friendId, name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	private class PostFriendRequestListener extends BaseRequestListener<Friend> {

		public PostFriendRequestListener(@NotNull BaseActivity baseActivity) {
			super(baseActivity);
		}

		@Override
		public boolean handleError(HipeException error) {
			// The two known API codes show a dialog and return true; any other code returns false,
			// meaning this listener did not handle it.
			boolean result = true;
			hideProgress();
			switch (error.getCode()) {
				case "API_ObjectNotFound":
					showErrorDialog(getString(R.string.add_contact_hipe_id_not_found));
					break;
				case "API_BadParams":
					showErrorDialog(getString(R.string.add_contact_hipe_id_illegal_format));
					break;
				default:
					result = false;
			}
			return result;
		}

		@Override
		public void onRequestSuccess(Friend friend) {
			// In user-id mode progress stays visible across the following rename request.
			if (mUserId == -1) {
				hideProgress();
			}
			onFriendAdded(friend);
		}
	}

	private final class RenameFriendNameRequestListener extends BaseRequestListener<OkResponse> {

		final long mFriendId;
		final String mName;

		public RenameFriendNameRequestListener(@NotNull BaseActivity baseActivity, long friendId, String name) {
			super(baseActivity);
			mFriendId = friendId;
			mName = name;
		}

		@Override
		public boolean handleError(HipeException error) {
			// Every rename error returns false, so none are handled here.
			return false;
		}

		@Override
		public void onRequestSuccess(OkResponse s) {
			// The broadcast carries the id from the add response and the name typed when the add
			// completed.
			onFriendRenamed(mFriendId, mName);
		}
	}
}
