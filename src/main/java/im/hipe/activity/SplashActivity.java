package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.User;

/**
 * The launcher screen. It decides where the app starts: the welcome screen for a logged-out user,
 * the dialog list for a logged-in one. After a process restart only the token survives in
 * Storage's preferences, so the current user is first read back from the request cache, where
 * AuthActivity saved it at login.
 *
 * A notification opens this screen with EXTRA_SCREEN; the extra is handed on to the dialog list,
 * which opens that screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Storage storage = Storage.instance;
        if (storage.isLogin()) {
            // The process is alive and the user is in memory.
            showDialogList();
        } else if (storage.getTokenObject() == null) {
            showWelcome();
        } else {
            // The request is queued until the spice service is bound in onStart.
            getSpiceManager().getFromCache(User.class, Storage.CACHE_CURRENT_USER,
                    DurationInMillis.ALWAYS_RETURNED, new RestoreUserListener());
        }
    }

    private void onUserRestored(User user) {
        Storage.instance.setCurrentUser(user);
        HipeApplication.onLogin();
        showDialogList();
    }

    private void showDialogList() {
        Intent intent = Intents.showDialogListActivity(this);
        intent.putExtra(Constants.EXTRA_SCREEN, getIntent().getStringExtra(Constants.EXTRA_SCREEN));
        startActivity(intent);
        finish();
    }

    private void showWelcome() {
        Intent intent = Intents.showWelcomeActivity(this);
        startActivity(intent);
        finish();
    }

    /**
     * A saved token without a saved user (or an unreadable cache) counts as logged out.
     */
    private class RestoreUserListener implements RequestListener<User> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.w(TAG, "current user is not restored", spiceException);
            showWelcome();
        }

        @Override
        public void onRequestSuccess(User user) {
            if (user != null) {
                onUserRestored(user);
            } else {
                Log.w(TAG, "no current user in the cache");
                showWelcome();
            }
        }
    }
}
