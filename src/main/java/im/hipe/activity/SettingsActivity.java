package im.hipe.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.LogoutRequest;

/**
 * The user's own settings: their user ID code (and the way to change it), inviting friends,
 * mail to support and logout. It slides in from the bottom over the dialog list and slides back
 * down when closed.
 *
 * Visiting this screen also drives the onboarding badge of the dialog list: the first visit sets
 * the "attention" flag (the badge then counts the friends still missing), and a visit with
 * enough friends sets the "completed" flag (the badge is hidden for good).
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Friends needed to complete the onboarding; the dialog list counts towards the same number.
     */
    static final int FRIENDS_TO_COMPLETE = 5;

    private TextView tvCode;
    private HipeIdReceiver mHipeIdReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_lay);

        View ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvCode = (TextView) findViewById(R.id.tvCode);
        User user = Storage.instance.getCurrentUser();
        tvCode.setText(user.code);

        View tvChange = findViewById(R.id.tvChange);
        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeHipeId();
            }
        });

        View tvInviteFriends = findViewById(R.id.tvInviteFriends2);
        tvInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteFriends();
            }
        });

        View tvContactUs = findViewById(R.id.tvContactUs);
        tvContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactUs();
            }
        });

        View tvLogout = findViewById(R.id.tvLogout);
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        View progressBar = findViewById(R.id.progressBar);
        setProgressView(progressBar);
        hideProgress();

        // The code changes in ChangeHipeIdActivity, which reports it through Storage.
        mHipeIdReceiver = new HipeIdReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mHipeIdReceiver,
                new IntentFilter(Constants.ACTION_HIPE_ID_CHANGED));

        Storage storage = Storage.instance;
        storage.setWasInSettingsAttention(true);
        if (storage.getFriendCount() >= FRIENDS_TO_COMPLETE) {
            storage.setWasInSettingsCompleted(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateInviteCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHipeIdReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_bottom);
    }

    /**
     * Shows how many friends are still missing for the onboarding, as the dialog list's badge
     * does; hidden once there are enough.
     */
    private void updateInviteCount() {
        TextView tvInviteCount = (TextView) findViewById(R.id.tvInviteCount);
        int missing = FRIENDS_TO_COMPLETE - Storage.instance.getFriendCount();
        if (missing > 0) {
            tvInviteCount.setText(String.valueOf(missing));
            tvInviteCount.setVisibility(View.VISIBLE);
        } else {
            tvInviteCount.setVisibility(View.GONE);
        }
    }

    private void showChangeHipeId() {
        Intent intent = new Intent(this, ChangeHipeIdActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
    }

    private void showInviteFriends() {
        Intent intent = Intents.showInviteFriends(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Mail to support with the user's code and the device info; a toast if no mail app exists.
     */
    private void contactUs() {
        User user = Storage.instance.getCurrentUser();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_contact_us));
        String text = getString(R.string.settings_bug_message_template, user.code)
                + AuthConformationActivity.getAppInfoText(this);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(emailIntent, getString(R.string.send_email));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
            Toast.makeText(this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The session ends on the server first; only then is it dropped here.
     */
    private void logout() {
        showProgress();
        getSpiceManager().execute(new LogoutRequest(), new LogoutRequestListener(this));
    }

    /**
     * Drops the session (preferences and the whole request cache), stops the event polling, closes
     * the dialog list and starts the app over from its launcher screen.
     */
    private void onLoggedOut() {
        getSpiceManager().removeAllDataFromCache();
        Storage.instance.logout();
        HipeApplication.stopEvents();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_NEED_FINISH));
        startActivity(Intents.getLogoutIntent(this));
        finish();
    }

    private class LogoutRequestListener extends BaseRequestListener<OkResponse> {

        LogoutRequestListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            super.onRequestFailure(spiceException);
        }

        @Override
        public boolean handleError(HipeException error) {
            return false;
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            hideProgress();
            onLoggedOut();
        }
    }

    private class HipeIdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            tvCode.setText(intent.getStringExtra(Constants.EXTRA_HIPE_ID));
        }
    }
}
