/*
 * Login screen built on AuthActivity's shared layout and input handling. The login button
 * validates the phone and password and passes them to sendLogin, and the forgot-password link
 * starts recovery for a result. Back navigation opens the welcome screen before leaving, and a
 * successful recovery triggers that same back path.
 */
package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;

public class AuthLoginActivity extends AuthActivity {
    private static final String TAG = "hipe.AuthLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the layout id is already in place for anything
        // the superclass does during creation.
        mContentViewId = R.layout.auth_login_lay;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initUI() {
        super.initUI();
        View vLogin = findViewById(R.id.bLogin);
        vLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.auth_login);
        
        TextView tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordClick();
            }
        });
    }
    
    /**
     * Starts the welcome screen first, then lets the inherited back handling close this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = Intents.showWelcomeActivity(this);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Sends only when getPhoneNumber returns a value and showInvalidInputDialogIfNeeded returns
     * false. A null password Editable is treated as an impossible state and throws.
     */
    @Override
    protected void send() {
        String phone = getPhoneNumber();
        if (phone != null && !showInvalidInputDialogIfNeeded()) {
            if (etPassword.getText() == null) {
                throw new IllegalStateException("etPassword is null. WHF?!");
            }
            String password = etPassword.getText().toString();
            sendLogin(phone, password);
        }
    }
    
    private void onLoginClick() {
        send();
    }
    
    /**
     * Opened for a result so that onActivityResult can react to a finished recovery.
     */
    private void onForgotPasswordClick() {
        Intent intent = new Intent(this, AuthRecoveryActivity.class);
        startActivityForResult(intent, Constants.REQ_RECOVERY_PASSWORD);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful recovery, this goes back to welcome instead of staying on login; the
        // request code matches the request above.
        if (requestCode == Constants.REQ_RECOVERY_PASSWORD
                && resultCode == RESULT_OK) {
            onBackPressed();
        }
    }

}
