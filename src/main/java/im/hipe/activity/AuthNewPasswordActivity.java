/*
 * Final recovery step: takes the phone number and confirmed SMS code from the launching intent. On
 * Done it validates the typed password and sends all three in a ResetPasswordRequest. An OK reply
 * shows a toast, returns RESULT_OK and closes the screen, and the code-confirmation screen passes
 * that result up the chain. A rejected request shows a wrong-code dialog.
 */
package im.hipe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import im.hipe.Constants;
import im.hipe.R;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.ResetPasswordRequest;

public class AuthNewPasswordActivity extends AuthActivity {

    private String mPhone;
    private String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are put there by the confirmation screen in recovery mode and are sent
        // unchanged with the new password.
        mPhone = getIntent().getStringExtra(Constants.EXTRA_PHONE_NUMBER);
        mCode = getIntent().getStringExtra(Constants.EXTRA_SMS_CODE);
        mContentViewId = R.layout.auth_new_password_lay;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initUI() {
        super.initUI();
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.auth_password_recovery);
        
        View bDone = findViewById(R.id.bDone);
        bDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }
    
    @Override
    protected void send() {
        // When validation fails, a dialog is shown and nothing is sent; progress is shown only for
        // a request that actually goes out.
        if (!showInvalidInputDialogIfNeeded()) {
            if (etPassword.getText() == null) {
                throw new IllegalStateException("WHF?!");
            }
            String password = etPassword.getText().toString();
            showProgress();
            ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest(mPhone, mCode, password);
            getSpiceManager().execute(resetPasswordRequest, new ResetPasswordRequestListener(this));
        }
    }
    
    private final class ResetPasswordRequestListener extends BaseRequestListener<OkResponse> {
        public ResetPasswordRequestListener(BaseActivity baseActivity) {
            super(baseActivity);
        }

        /**
         * Only API_Rejected gets a dialog here, the wrong-code message; other codes return false
         * and are not handled by this listener.
         */
        @Override
        public boolean handleError(HipeException error) {
            String code = error.getCode();
            if ("API_Rejected".equalsIgnoreCase(code)) {
                showErrorDialog(getString(R.string.error_wrong_code));
                return true;
            }
            return false;
        }
        
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            super.onRequestFailure(spiceException);
        }
        
        /**
         * Progress is hidden on any reply, but only a reply whose isOk is true completes the
         * reset; otherwise the screen stays as it is.
         */
        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            hideProgress();
            if (okResponse.isOk()) {
                onResetCompleted();
            }
        }
    }

    /**
     * This RESULT_OK is what AuthConformationActivity checks under REQ_NEW_PASSWORD before passing
     * the result on and closing itself.
     */
    private void onResetCompleted() {
        Toast.makeText(this, R.string.auth_password_changed, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
    }

}
