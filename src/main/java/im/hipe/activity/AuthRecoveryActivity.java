/*
 * First recovery step: after input validation, requestSMSCode asks for a code for the entered
 * phone. Its completion opens the code-confirmation screen in recovery mode for a result.
 * RESULT_OK from that screen is passed back to the login screen before this one closes.
 */
package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;

public class AuthRecoveryActivity extends AuthActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewId = R.layout.auth_recovery_lay;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initUI() {
        super.initUI();
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.auth_password_recovery);
        
        View bSend = findViewById(R.id.bSend);
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void send() {
        if (!showInvalidInputDialogIfNeeded()) {
            requestSMSCode();
        }
    }
    
    @Override
    protected void onRequestSMSCodeComplete() {
        Intent intent = Intents.showAuthConformationActivity(this, getPhoneNumber());
		intent.putExtra(Constants.EXTRA_IS_FOR_RECOVERY, true);
		startActivityForResult(intent, Constants.REQ_GET_SMS_CODE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK passes on to login, which then returns to welcome; the request code matches
        // the request above.
        if (requestCode == Constants.REQ_GET_SMS_CODE
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            onBackPressed();
        }
    }
    
}
