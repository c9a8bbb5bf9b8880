/*
 * Sign-up screen on top of AuthActivity. It shows a register button and an agreement line whose
 * terms and privacy phrases are tappable links, each opening its document in a web screen. Once
 * the code screen hands back an SMS code, the phone number, code and password go out on the base
 * spice manager. The nested listener hides progress, turns two server error codes into dialogs and
 * passes a successful LoginResponse to the inherited login handling.
 */
package im.hipe.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.model.HipeException;
import im.hipe.model.LoginResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.RegisterRequest;
import im.hipe.utils.TypefaceUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Registration screen. send() checks the input and requests an SMS code. When that completes, the
 * confirmation screen opens with REQ_GET_SMS_CODE. Its RESULT_OK carries EXTRA_SMS_CODE, which is
 * sent with the phone number and password as a RegisterRequest.
 */
public class AuthRegistrationActivity extends AuthActivity implements TextWatcher {

    /**
     * The document addresses opened by onTermsClick and onPolicyClick in the web screen.
     */
    private final static String URL_TERMS = "http://app.example/docs/terms_of_service.html";
    private final static String URL_PRIVACY = "http://app.example/docs/privacy_policy.html";
    private static final String TAG = "hipe.AuthRegistrationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate. The progress feature is the bar that onRequestSMSCodeComplete later
        // hides with setProgressBarVisibility.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // Assigned before super.onCreate, so the value is in place when the inherited onCreate
        // runs.
        mContentViewId = R.layout.auth_registration_lay;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initUI() {
        super.initUI();
        View bRegister = findViewById(R.id.bRegister);
        bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClick();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.auth_registration);

        initAgreement();
    }

    @Override
    public void onBackPressed() {
        // The welcome screen is started first, and then BaseActivity's onBackPressed marks this
        // screen LEFT and lets the default handling close it.
        Intent intent = Intents.showWelcomeActivity(this);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Setting up a text and onclick listeners to links
     */
    private void initAgreement() {
        Resources res = getResources();
        final TextView tvAgreement = (TextView) findViewById(R.id.tvAgreement);
        // LinkMovementMethod routes taps on the ClickableSpans below to their onClick methods;
        // without it the spans are drawn but never react.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        final String terms = res.getString(R.string.auth_terms_of_service);
        final String policy = res.getString(R.string.auth_privacy_policy);
        final String agreement = res.getString(R.string.auth_agreement, terms, policy);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(agreement);
        int startIndex = agreement.indexOf(terms);
        int length = terms.length();
        ClickableSpan termsSpan = new AgreementSpan() {
            @Override
            public void onClick(View widget) {
                onTermsClick();
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from taking in text inserted at its edges.
        spannableBuilder.setSpan(termsSpan, startIndex, startIndex + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = agreement.indexOf(policy);
        length = policy.length();
        ClickableSpan policySpan = new AgreementSpan() {
            @Override
            public void onClick(View widget) {
                onPolicyClick();
            }
        };
        spannableBuilder.setSpan(policySpan, startIndex, startIndex + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(spannableBuilder);
    }

    private void onTermsClick() {
        // The keyboard is hidden first. The web screen then slides in from the bottom while this
        // one stays still.
        hideKeyboard();
        Intent intent = Intents.showWebActivity(this, URL_TERMS, getResources().getString(R.string.auth_terms_of_service));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_none);
    }

    private void onPolicyClick() {
        hideKeyboard();
        // The web screen's title comes from a separate title string, not from the link phrase used
        // in the agreement text.
        Intent intent = Intents.showWebActivity(this, URL_PRIVACY, getResources().getString(R.string.auth_privacy_policy_title));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_none);
    }

    private void onRegisterClick() {
        send();
    }

    @Override
    protected void send() {
        // A true result ends the call here; only input that passes the check leads to
        // requestSMSCode.
        boolean invalidInput = showInvalidInputDialogIfNeeded();
        if (!invalidInput) {
            requestSMSCode();
        }
    }

    private void sendRegistration(String phoneNumber, String smsCode, String password) {
        FlurryAgent.logEvent("Action_CheckCode");
        // Progress shown here is hidden by RegisterRequestListener on both success and failure.
        showProgress();
        // Send registration request
        RegisterRequest request = new RegisterRequest(phoneNumber, smsCode, password);
        // The listener is an inner class, so its callbacks act directly on this activity's dialogs
        // and progress view.
        getSpiceManager().execute(request, new RegisterRequestListener(this));
    }

    @Override
    protected void onRequestSMSCodeComplete() {
        // Hides the window progress bar made available by FEATURE_PROGRESS in onCreate.
        setProgressBarVisibility(false);
        // Open next activity (Confirming Phone number via SMS)
        if (etPassword.getText() == null) {
            throw new IllegalStateException("WTF?!");
        }
        Intent intent = Intents.showAuthConformationActivity(this, getPhoneNumber());
        // The request code must match the one checked in onActivityResult.
        startActivityForResult(intent, Constants.REQ_GET_SMS_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
    }

    private void onRegistrationCompleted(LoginResponse response) {
        // Registration ends through the inherited onLogin, the same way a sign-in does.
        onLogin(response);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for REQ_GET_SMS_CODE sends registration; a cancelled code screen sends
        // nothing. The password is read from the field at this point, so the text present when the
        // result arrives is what goes out.
        if (requestCode == Constants.REQ_GET_SMS_CODE) {
            if (resultCode == RESULT_OK) {
                String smsCode = data.getStringExtra(Constants.EXTRA_SMS_CODE);
                String phoneNumber = getPhoneNumber();
                if (etPassword.getText() == null) {
                    throw new IllegalStateException("");
                }
                String password = etPassword.getText().toString();
                sendRegistration(phoneNumber, smsCode, password);
            }
        }
        // Called for every result, including REQ_GET_SMS_CODE, so the base handling still runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the RegisterRequest outcome on behalf of the enclosing activity.
     */
    private final class RegisterRequestListener extends BaseRequestListener<LoginResponse> {

        public RegisterRequestListener(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Hides the progress shown by sendRegistration and logs the failure before the base
            // listener takes over.
            AuthRegistrationActivity.this.hideProgress();
            FlurryAgent.logEvent("Action_CheckCode_Error");
            super.onRequestFailure(spiceException);
        }

        @Override
        public boolean handleError(HipeException error) {
            // Codes are compared case-insensitively, so "api_rejected" also matches. Returning
            // true marks the error as handled by this dialog; any other code returns false,
            // reporting it as not handled here.
            boolean handled = true;
            String code = error.getCode();
            if ("API_Rejected".equalsIgnoreCase(code)) {
                AuthRegistrationActivity.this.showErrorDialog(AuthRegistrationActivity.this.getString(R.string.error_wrong_code));
            } else if ("API_AlreadyInUse".equalsIgnoreCase(code)) {
                AuthRegistrationActivity.this.showErrorDialog(AuthRegistrationActivity.this.getString(R.string.error_already_registered));
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onRequestSuccess(LoginResponse loginResponse) {
            AuthRegistrationActivity.this.hideProgress();
            FlurryAgent.logEvent("Action_CheckCode_Ok");
            AuthRegistrationActivity.this.onRegistrationCompleted(loginResponse);
        }
    }

    /**
     * Links are drawn in the link colour, without underline, in the bold MyriadPro face.
     */
    private abstract class AgreementSpan extends ClickableSpan {

        @Override
        public void updateDrawState(@NotNull TextPaint ds) {
            // linkColor holds the TextView's link text colour, so the links follow that setting
            // rather than a fixed colour. The typeface is looked up again on every draw-state
            // update.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
            Typeface typeface = TypefaceUtils.getTypeface(AuthRegistrationActivity.this,
                    TypefaceUtils.TypefaceAttr.MYRIAD_PRO, TypefaceUtils.TextStyleAttr.BOLD);
            ds.setTypeface(typeface);
        }
    }

}
