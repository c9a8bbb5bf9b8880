/*
 * Renames the friend whose id comes in the launching intent. The text typed in the name field is
 * sent with RenameFriendRequest through the spice manager while a progress view is shown. Success
 * hides the progress, broadcasts the new name locally and finishes. Two server error codes show an
 * error dialog, and any other error is reported as unhandled.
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
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.RenameFriendRequest;

public class RenameFriendActivity extends BaseActivity {
	private EditText etName;
	private long mFriendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rename_friend_lay);
		// The default of -1 fails the positive-id check, so starting without the extra throws
		// during onCreate.
		mFriendId = getIntent().getLongExtra(Constants.EXTRA_FRIEND_ID, -1);
		if (mFriendId <= 0) {
			throw new IllegalArgumentException("Illegal friend id " + mFriendId);
		}

		TextView tvYourContactId = (TextView) findViewById(R.id.tvYourHipeId);
		User user = Storage.instance.getCurrentUser();
		// Shows the current user's own code, taken from Storage.
		tvYourContactId.setText(getString(R.string.add_contact_your_contact_id, user.code));
		etName = (EditText) findViewById(R.id.etName);
		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the IME send action and a hardware Enter key submit the name. Other actions
				// are left unconsumed for the default editor behaviour.
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onDoneClicked();
					consumed = true;
				} else if (actionId == EditorInfo.IME_NULL) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						onDoneClicked();
						consumed = true;
					}
				}

				return consumed;
			}
		});

		View bAdd = findViewById(R.id.bDone);
		bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDoneClicked();
			}
		});

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		setProgressView(progressBar);
		hideProgress();
	}

	private void onDoneClicked() {
		// The name is sent as typed, without trimming.
		String name = etName.getText().toString();
		RenameFriendRequest request = new RenameFriendRequest(mFriendId, name);
		// The listener keeps the submitted name, so the broadcast carries what was sent even if
		// the field changes later.
		RenameFriendRequestListener listener = new RenameFriendRequestListener(this, name);
		getSpiceManager().execute(request, listener);
		showProgress();
	}

	private void onFriendRenamed(String name) {
		Intent intent = Intents.actionFriendRenamed(mFriendId, name);
		// The broadcast goes out before finish(), so listeners see the new name while this screen
		// is closing.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	private class RenameFriendRequestListener extends BaseRequestListener<OkResponse> {
		private String mName;

		public RenameFriendRequestListener(BaseActivity baseActivity, String name) {
			super(baseActivity);
			mName = name;
		}

		@Override
		public boolean handleError(HipeException error) {
			// Stays true only for the two recognised codes. Returning false reports the error as
			// unhandled to BaseRequestListener.
			boolean handled = true;
			// Progress is hidden for every error, handled or not.
			hideProgress();
			String code = error.getCode();
			switch (code) {
			case "API_ObjectNotFound": {
				showErrorDialog(getString(R.string.add_contact_hipe_id_not_found));
				break;
			}

			case "API_BadParams": {
				showErrorDialog(getString(R.string.add_contact_hipe_id_illegal_format));
				break;
			}

			default: {
				handled = false;
				break;
			}
			}

			return handled;
		}

		@Override
		public void onRequestSuccess(OkResponse okResponse) {
			hideProgress();
			onFriendRenamed(mName);
		}
	}
}
