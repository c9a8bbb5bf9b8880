/*
 * Base activity for phone-and-password sign-in screens: a subclass sets mContentViewId, calls this
 * onCreate, and supplies send(), while initUI binds whichever optional views the layout has. The
 * phone field is rewritten as the user types or pastes, into groups like "123 456-78-90", and is
 * joined with the selected country's dialling prefix to build the number sent to the server. The
 * country map comes from a cached request or from Storage, and picking a country goes through a
 * separate activity for a result. After a successful login the token and then the user are cached
 * in sequence, and only then does the dialog list open and this screen finish.
 */
package im.hipe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.GCMIntentService;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.CountryPhoneNumber;
import im.hipe.model.CountryPhoneNumberMap;
import im.hipe.model.HipeException;
import im.hipe.model.LoginResponse;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.CountryPhoneNumbersRequest;
import im.hipe.request.LoginRequest;
import im.hipe.request.SMSCodeRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AuthActivity extends BaseActivity implements TextWatcher {
    private static final String TAG = "hipe.AuthActivity";
    private static final boolean DEBUG = false;

    /**
     * Set only by the base initUI; onCreate checks it to catch an initUI override that skipped
     * super.initUI().
     */
    private boolean mIsSuperInitCalled = false;
    protected ImageLoader mImageLoader;
    private CacheableImageView ivCountry;
    protected TextView tvCountryPrefix;
    protected EditText etPhoneNumber;
    /**
     * A country code used as the key into mCountryPhoneNumberMap and to find the flag asset.
     */
    protected String mSelectedCountry;
    protected EditText etPassword;
    /**
     * Stays null until the country request succeeds or Storage already holds a map. While null, no
     * prefix is shown and getPhoneNumber returns null.
     */
    protected CountryPhoneNumberMap mCountryPhoneNumberMap;
    /**
     * Re-entry guard: the setText calls in onPastePhoneNumber fire onTextChanged again, and this
     * flag makes that nested call return at once.
     */
    private boolean mIsInNumberInnerPast;
    /**
     * Layout resource for setContentView; a subclass must assign it before its call to
     * super.onCreate, since zero makes onCreate throw.
     */
    protected int mContentViewId;
    private static final int MIN_PHONE_LENGTH = 3;
    /**
     * Cap on the raw characters kept from a paste; with three separators added this gives the
     * 18-character limit in onAddedCharToPhoneNumber.
     */
    private static final int MAX_PHONE_LENGTH = 15;
    /**
     * The password bounds feed the isPasswordValid regex, and showInvalidInputDialogIfNeeded also
     * uses them to choose between the length and format messages.
     */
    private static final int MAX_PASSWORD_LENGTH = 16;
    private static final int MIN_PASSWORD_LENGTH = 4;
    /** Taken when the device locale has no country, or one the map lacks. */
    private static final String DEFAULT_COUNTRY = "US";

    /**
     * The order is fixed: super.onCreate, the layout check, the image loader, the locale country,
     * the layout, initUI and the super-call check, and finally loading the country map. The map
     * step comes after initUI because it depends on initUI having found etPhoneNumber.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContentViewId==0) {
            throw new IllegalStateException("You should set mContentViewId before calling super.onCreate()");
        }

        // Created before initUI and before updateCountry, which loads the flag through it.
        mImageLoader=ImageLoader.getWrappedInstance(this);

        // The country defaults to the device locale's country code. updateCountry() later looks up
        // this same code in the country map, and takes DEFAULT_COUNTRY when the map lacks it.
        mSelectedCountry = getResources().getConfiguration().locale.getCountry();

        // setContentView must come before initUI, because initUI looks up every view with
        // findViewById.
        setContentView(mContentViewId);
        initUI();

        if (!mIsSuperInitCalled) {
            throw new IllegalStateException("You should call super.initUI in your initUI implementation");
        }

        // The country map is only needed by screens that have a phone field. A map already held in
        // Storage is reused instead of being fetched again.
        if (etPhoneNumber!=null) {
            // Offline spice manager here, while the SMS and login requests go through
            // getSpiceManager.
            if (Storage.instance.mCountryPhoneNumberMap==null) {
                CountryPhoneNumbersRequest request = new CountryPhoneNumbersRequest(this);
                getOfflineSpiceManager().execute(request, new CountryPhoneNumberRequestListener());
            }   else {
                mCountryPhoneNumberMap = Storage.instance.mCountryPhoneNumberMap;
                updateCountry();
            }

        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left_small,R.anim.slide_out_right);
    }

    /**
     * Subclasses that override this must call super.initUI(), or onCreate throws. Every view
     * except the back button is optional: the country views, phone field, password field and
     * progress view are wired only when the layout contains them.
     */
    protected void initUI() {
        mIsSuperInitCalled=true;
        // The back button is not null-checked, so every layout used here must contain ivBack.
        View bBack = findViewById(R.id.ivBack);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The flag and the prefix both open the country picker.
        ivCountry=(CacheableImageView)findViewById(R.id.ivFlag);
        tvCountryPrefix=(TextView)findViewById(R.id.tvPrefix);
        if (ivCountry!=null) {
            ivCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCountrySelectClick();
                }
            });
        }

        if (tvCountryPrefix!=null) {
            tvCountryPrefix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCountrySelectClick();
                }
            });
        }


        etPhoneNumber=(EditText)findViewById(R.id.etPhoneNumber);
        if (etPhoneNumber!=null) {
            // This activity is the phone field's TextWatcher, so every onTextChanged call below
            // concerns phone text only.
            etPhoneNumber.addTextChangedListener(this);
            etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // The keyboard Send action and a hardware Enter key both call the subclass's
                    // send(). Any other action returns false and leaves default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // the keyboard's 'Send' button has been pressed
                        send();
                        return true;
                    } else if (actionId == EditorInfo.IME_NULL) {
                        // this can be fired by physical keyboards for special keys, like the 'Enter' key should have been
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // the 'Enter' key has been pressed
                            send();
                            return true;
                        }
                    }
                    // the key events weren't relevant, ignore them
                    return false;
                }
            });
        }



        etPassword=(EditText)findViewById(R.id.etPassword);
        if (etPassword!=null) {
            etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Same Send and Enter handling as the phone field, so submitting from either
                    // field behaves the same.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // the keyboard's 'Send' button has been pressed
                        send();
                        return true;
                    } else if (actionId == EditorInfo.IME_NULL) {
                        // this can be fired by physical keyboards for special keys, like the 'Enter' key should have been
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // the 'Enter' key has been pressed
                            send();
                            return true;
                        }
                    }
                    // the key events weren't relevant, ignore them
                    return false;
                }
            });
        }


        // The progress view starts hidden and is handed to the base activity, which showProgress
        // and hideProgress then drive.
        View progressView=findViewById(R.id.vProgress);
        if (progressView!=null) {
            progressView.setVisibility(View.GONE);
            setProgressView(progressView);
        }
    }




    /**
     * A selected country that is not a key of the map becomes DEFAULT_COUNTRY. The prefix is shown
     * with a leading '+', for example "+" and "44" give "+44".
     */
    private void updateCountry() {
        // Before the map arrives the flag is still loaded from the unchecked locale code, and the
        // prefix is set later when the map listener calls this again.
        if (mCountryPhoneNumberMap !=null && !mCountryPhoneNumberMap.containsKey(mSelectedCountry)) {
            mSelectedCountry = DEFAULT_COUNTRY;
        }
        String flagUri = CountryPhoneNumber.getFlagUri(mSelectedCountry);
        mImageLoader.loadImageFromAssets(getResources(),flagUri, ivCountry);

        if (mCountryPhoneNumberMap !=null) {
            CountryPhoneNumber countryPhoneNumber = mCountryPhoneNumberMap.get(mSelectedCountry);

            // Should be unreachable once the map is present, since the key was checked or replaced
            // with DEFAULT_COUNTRY just above.
            if (countryPhoneNumber==null) {
                throw new NullPointerException("CountryPhoneNumber for "+mSelectedCountry+" is null");
            }
            tvCountryPrefix.setText("+"+ countryPhoneNumber.phoneNumber);
        }

    }

    private void onCountrySelectClick() {
        Intent intent = new Intent(this, CountrySelectActivity.class);
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, Constants.REQ_COUNTRY_SELECT);

        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left_small);
    }

    /**
     * Requires the phone field to exist, because its window token is used without a null check.
     * The password field is optional.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
        if (etPassword != null) {
            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
        }
    }

    protected abstract void send();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, and any result other than OK or canceled, are ignored.
        if (requestCode==Constants.REQ_COUNTRY_SELECT) {
            if (resultCode == RESULT_OK) {
                // The country picker must return the code under the EXTRA_COUNTRY_CODE extra. It
                // must use the same key set as the map, or updateCountry() takes DEFAULT_COUNTRY.
                mSelectedCountry =data.getStringExtra(Constants.EXTRA_COUNTRY_CODE);
                updateCountry();
            }   else if (resultCode==RESULT_CANCELED) {
                Log.d(TAG,"country select canceled");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Sorts each change into one of three kinds. A removal with nothing inserted is a deletion.
     * More than one inserted character is a paste, or this class's own setText. Anything else is a
     * single typed character. Empty text is skipped, which makes charAt(length - 1) safe.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int length = s.length();

        if (length!=0) {
            char lastChar = s.charAt(length - 1);

            if (before>0 && count==0) {
                onDeletePhoneDigit(start, s, length);

            }   else if (count>1) {
                onPastePhoneNumber(s, length);
            }   else {
                onAddedCharToPhoneNumber(lastChar, s, length);
            }
        }


    }

    /**
     * start is where the deletion happened, and 3, 7 and 10 are the separator positions in "123
     * 456-78-90". Deleting the space from "123 " leaves "123" with start 3, and this trims it to
     * "12", so the digit before the separator goes too. The cursor then moves to the end.
     */
    private void onDeletePhoneDigit(int start, CharSequence s, int length) {
        if (start == 3 || start == 7 || start == 10) {
            etPhoneNumber.setText(s.subSequence(0,length-1));
            etPhoneNumber.setSelection(etPhoneNumber.getText().length());
        }
    }

    /**
     * Formats raw digits only. If any space or dash is already present, for instance because of
     * this class's own setText, it returns and keeps the text as it is. The flag stays true during
     * setText so the nested onTextChanged call is ignored.
     */
    private void onPastePhoneNumber(CharSequence s, int length) {
        if (mIsInNumberInnerPast) {
            return;
        }


        mIsInNumberInnerPast=true;
        for(int i=0; i<length;i++) {
            if (s.charAt(i)==' ' || s.charAt(i)=='-') {
                mIsInNumberInnerPast=false;
                return;
            }
        }


        StringBuilder sb=new StringBuilder();


        // Groups are 3 digits and a space, 3 and a dash, 2 and a dash, then the rest up to index
        // 15. Pasting "12345678901" gives "123 456-78-901", and "12345" gives "123 45".
        if (length>=3) {
            sb.append(s.subSequence(0,3));
            sb.append(' ');
        }   else {
            sb.append(s.subSequence(0,length));
        }

        if (length>=6) {
            sb.append(s.subSequence(3,6));
            sb.append('-');
        }   else if (length>3) {
            sb.append(s.subSequence(3, length));
        }

        if (length>=8) {
            sb.append(s.subSequence(6,8));
            sb.append('-');
            if (length<=MAX_PHONE_LENGTH) {
                sb.append(s.subSequence(8, length));
            }   else {
                sb.append(s.subSequence(8,MAX_PHONE_LENGTH));
            }
        }   else if (length>6) {
            sb.append(s.subSequence(6, length));
        }

        etPhoneNumber.setText(sb.toString());
        etPhoneNumber.setSelection(etPhoneNumber.getText().length());

        mIsInNumberInnerPast=false;
    }

    /**
     * Appends a separator once the text reaches a group boundary. At length 3 "123" becomes "123
     * ", and at lengths 7 and 10 a dash follows. Past 18 characters, which is 15 digits plus three
     * separators, the newest character is dropped. Each setText fires onTextChanged again as a
     * paste, and the paste step returns because it finds the separator.
     */
    private void onAddedCharToPhoneNumber(char lastChar, CharSequence s, int length) {
        if (lastChar!=' ' && lastChar!='-') { // if this another symbol

            if (length==3) {
                etPhoneNumber.setText(s + " ");
                etPhoneNumber.setSelection(etPhoneNumber.getText().length());

            }   else if (length==7 || length==10) {
                etPhoneNumber.setText(s + "-");
                etPhoneNumber.setSelection(etPhoneNumber.getText().length());
            }   else if (length>18) {
                etPhoneNumber.setText(s.subSequence(0,length-1));
                etPhoneNumber.setSelection(etPhoneNumber.getText().length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    /**
     * The whole text must match 4 to 16 ASCII letters or digits: "abc1" passes, while "abc" and
     * "ab_12" fail. A missing password field is treated as a programming error.
     */
    protected boolean isPasswordValid() {
        if (etPassword==null) {
            throw new IllegalStateException("There is no password field");
        }
        String patternString = String.format("[a-zA-Z0-9]{%s,%s}", Integer.toString(MIN_PASSWORD_LENGTH), Integer.toString(MAX_PASSWORD_LENGTH));
        Log.d(TAG,"isPasswordValid: patternString = "+patternString);
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(etPassword.getText());
        return matcher.matches();

    }

    /**
     * Does nothing until the country map has loaded, because getPhoneNumber returns null without
     * it.
     */
    protected void requestSMSCode() {
        if (mCountryPhoneNumberMap!=null) {
            String phoneNumber = getPhoneNumber();
            if (phoneNumber != null) {
                requestSMSCode(phoneNumber);
            }
        }
    }

    protected void requestSMSCode(@NotNull String phoneNumber) {
        if (phoneNumber==null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'phoneNumber' of im/hipe/activity/AuthActivity.requestSMSCode must not be null");
        }
        // Progress is shown here, and RequestSMSCodeListener hides it on both success and failure.
        showProgress();
        FlurryAgent.logEvent("Action_SendRequestCode");
        SMSCodeRequest request = new SMSCodeRequest(phoneNumber);
        getSpiceManager().execute(request, new RequestSMSCodeListener(AuthActivity.this));
    }

    /**
     * Shows popup if phone number or password invalid
     * @return true - if was invalid phone or pass, has shown error popup
     */
    protected boolean showInvalidInputDialogIfNeeded() {
        // check for error
        boolean isPassEnabled = (etPassword!=null), isPhoneEnabled = (etPhoneNumber!=null);
        // A field missing from the layout gives no error. A present phone field needs at least 3
        // characters, and a present password must pass isPasswordValid.
        boolean isPhoneValid = (isPhoneEnabled && isPhoneNumberValid()), isPassValid = (isPassEnabled && isPasswordValid());
        boolean showPhoneError = (isPhoneEnabled && !isPhoneValid),
                showPasswordError = (isPassEnabled && !isPassValid);
        if (showPhoneError || showPasswordError) {
            StringBuilder sb=new StringBuilder();
            Resources r = getResources();

            if (showPhoneError) {
                String errorPhone = r.getString(R.string.auth_invalid_phone);
                sb.append(errorPhone);
            }

            // Both messages can appear, phone first and then password on a new line. The password
            // message is about length if the field is outside 4 to 16 characters, and about format
            // otherwise.
            if (showPasswordError) {
                if (sb.length()>0) {
                    sb.append('\n');
                }
                if (etPassword.length()<MIN_PASSWORD_LENGTH || etPassword.length()>MAX_PASSWORD_LENGTH) {
                    sb.append(getString(R.string.error_pass_length));
                }   else {
                    sb.append(getString(R.string.error_pass_format));
                }
            }

            showErrorDialog(sb);
            return true;
        }
        return false;
    }

    @Nullable
    protected String getPhoneNumber() {
        if (etPhoneNumber==null) {
            throw new IllegalStateException("There is no phone number field");
        }

        if (mCountryPhoneNumberMap ==null) {
            Log.w(TAG,"country phone number map is null");
            return null;
        }

        // The prefix is stored without '+'. With prefix "44" and the field "123 456-78-90" the
        // result is "441234567890", because spaces and dashes are removed after joining.
        CountryPhoneNumber countryPhoneNumber = mCountryPhoneNumberMap.get(mSelectedCountry);
        String phoneNumber = countryPhoneNumber.phoneNumber;
        String phone = etPhoneNumber.getText()+"";

        // add all numbers without spaces and dashes
        phoneNumber+=phone;
        phoneNumber = phoneNumber.replaceAll(" ", "");
        phoneNumber = phoneNumber.replaceAll("-", "");
        return phoneNumber;
    }

    /**
     * Counts the separators too, so "12 " is long enough while "12" is not.
     */
    protected boolean isPhoneNumberValid() {
        if (etPhoneNumber==null) {
            throw new IllegalArgumentException("There is no phone number field");
        }
        String text = etPhoneNumber.getText()==null?"":etPhoneNumber.getText().toString();
        return text!=null && text.length()>=MIN_PHONE_LENGTH;
    }


    /**
     * Hook for subclasses, called only when the SMS request returns an OK response.
     */
    protected void onRequestSMSCodeComplete() {
        // do nothing
    }

    /**
     * Unlike requestSMSCode, this does not call showProgress itself. The listener hides progress
     * when the request ends.
     */
    protected void sendLogin(String phone, String password) {
        FlurryAgent.logEvent("Action_Login");

        LoginRequest request = new LoginRequest(phone, password);
        getSpiceManager().execute(request, new LoginRequestListener(AuthActivity.this));
    }

    /**
     * The only step that starts saving the session. An override that does not call super leaves
     * the token and user unsaved and never reaches onLoginSaved.
     */
    protected void onLogin(LoginResponse loginResponse) {
        saveToken(loginResponse);
    }

    /**
     * The token and user are set in Storage right away, then the token is cached.
     * SaveTokenListener caches the user only after the token is stored, and the next screen opens
     * only after both. Progress stays visible across this chain.
     */
    private void saveToken(LoginResponse loginResponse) {
        showProgress();

        long uid = loginResponse.client.uid;
        String token = loginResponse.client.token;
        TokenObject tokenObject = new TokenObject(uid, token);

        // Storage is updated in memory before the cache write. If the write fails, the in-memory
        // token and user stay set even though the screen does not move on.
        Storage.instance.setTokenObject(tokenObject);
        Storage.instance.setCurrentUser(loginResponse.user);
        SaveTokenListener saveTokenListener = new SaveTokenListener(loginResponse.user);
        getSpiceManager().putInCache(TokenObject.class, Storage.CACHE_TOKEN, tokenObject, saveTokenListener);
    }

    private void saveCurrentUser(User user) {
        showProgress();
        SaveCurrentUserListener listener = new SaveCurrentUserListener();
        getSpiceManager().putInCache(User.class, Storage.CACHE_CURRENT_USER, user, listener);
    }

    /**
     * Reached only after both cache writes succeed. It notifies the push service and the
     * application of the login, opens the dialog list, and closes this screen.
     */
    protected void onLoginSaved() {
        GCMIntentService.onLogin(AuthActivity.this);
        HipeApplication.onLogin();



        Intent intent = Intents.showDialogListActivity(AuthActivity.this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);

        finish();
    }

    private class FinishBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs finish() directly on the main looper, and otherwise posts it to the UI thread,
            // because finish() and the transition it sets are UI-thread work.
            if (Looper.getMainLooper()==Looper.myLooper()) {
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

            }
        }
    }

    /**
     * If the request fails the error is only logged, so the map stays null. No prefix is shown and
     * requestSMSCode does nothing.
     */
    private final class CountryPhoneNumberRequestListener implements RequestListener<CountryPhoneNumberMap> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG,"Error in request country phone number",spiceException);
        }

        @Override
        public void onRequestSuccess(CountryPhoneNumberMap countryPhoneNumberMap) {
            mCountryPhoneNumberMap =countryPhoneNumberMap;
            // Kept in Storage as well, so later auth screens reuse it in onCreate instead of
            // requesting it again.
            Storage.instance.mCountryPhoneNumberMap =countryPhoneNumberMap;
            updateCountry();
        }
    }

    private final class RequestSMSCodeListener extends BaseRequestListener<OkResponse> {
        public RequestSMSCodeListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            AuthActivity.this.hideProgress();
            FlurryAgent.logEvent("Action_SendRequestCode_Error");
            super.onRequestFailure(spiceException);
        }

        @Override
        public void onRequestSuccess(OkResponse response) {
            AuthActivity.this.hideProgress();
            if (response.isOk()) {
                FlurryAgent.logEvent("Action_SendRequestCode_Ok");
                AuthActivity.this.onRequestSMSCodeComplete();

            }   else {
                FlurryAgent.logEvent("Action_SendRequestCode_Error");
                Log.e(TAG,"Error in request sms code: "+response.getError());
            }
        }

        /**
         * Maps three server error codes, compared without regard to case, to their own dialogs and
         * returns true. It returns false for any other code, meaning it is not handled here.
         */
        @Override
        public boolean handleError(HipeException e) {
            boolean handled=true;

            final String rate_limit="API_RateLimit";
            final String over_limit="API_OverLimit";
            final String bad_params="API_BadParams";
            String otherCode = e.getCode();

            if (rate_limit.equalsIgnoreCase(otherCode)) {
                String message = AuthActivity.this.getResources().getString(R.string.error_code_rate_limit);
                AuthActivity.this.showErrorDialog(message);

            }   else if (over_limit.equalsIgnoreCase(otherCode)) {
                String message = AuthActivity.this.getResources().getString(R.string.error_code_over_limit);
                AuthActivity.this.showErrorDialog(message);

            }   else if (bad_params.equalsIgnoreCase(otherCode)) {
                String message = AuthActivity.this.getResources().getString(R.string.error_server);
                AuthActivity.this.showErrorDialog(message);
            }   else {
                handled=false;
            }
            return handled;
        }
    }

    protected class LoginRequestListener extends BaseRequestListener<LoginResponse> {
        public LoginRequestListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            AuthActivity.this.hideProgress();
            FlurryAgent.logEvent("Action_Login_Error");
            super.onRequestFailure(spiceException);
        }

        /**
         * An unknown user and a wrong password each get a specific dialog, and any other code
         * returns false.
         */
        @Override
        public boolean handleError(HipeException e) {
            String code = e.getCode();
            String object_not_found = "API_ObjectNotFound";
            String pass_wrong = "API_AuthFailed";

            boolean handled=true;
            if (object_not_found.equalsIgnoreCase(code)) {
                String errorMessage = AuthActivity.this.getString(R.string.error_user_does_not_exists);
                AuthActivity.this.showErrorDialog(errorMessage);

            }   else if (pass_wrong.equalsIgnoreCase(code)) {
                String errorMessage = AuthActivity.this.getString(R.string.error_wrong_pass);
                AuthActivity.this.showErrorDialog(errorMessage);

            }   else {
                handled=false;
            }
            return handled;
        }

        @Override
        public void onRequestSuccess(LoginResponse loginResponse) {
            // Progress is hidden and then shown again at once by saveToken, through onLogin, while
            // the session is cached.
            AuthActivity.this.hideProgress();
            FlurryAgent.logEvent("Action_Login_Ok");
            AuthActivity.this.onLogin(loginResponse);

        }
    }

    /**
     * Holds the user until the token is cached and then starts the user write, so the two cache
     * writes always happen in that order.
     */
    protected class SaveTokenListener implements RequestListener<TokenObject> {

        private User mUser;

        /**
         * A null user throws here, before any cache write is started.
         */
        protected SaveTokenListener(@NotNull User user) {
            if (user==null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'user' of im/hipe/activity/AuthActivity$SaveTokenListener.<init> must not be null");
            }
            mUser=user;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the chain stops here: the user is not cached and onLoginSaved is not
            // reached.
            Log.w(TAG,"save login failure",spiceException);
            hideProgress();
        }

        @Override
        public void onRequestSuccess(TokenObject tokenObject) {
            // The keyboard is hidden before the chain moves on to the next screen.
            hideKeyboard();
            saveCurrentUser(mUser);
        }
    }

    protected class SaveCurrentUserListener implements RequestListener<User> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Like SaveTokenListener, a failure ends the chain with progress hidden and the user
            // left on this screen.
            Log.w(TAG,"save current user failure",spiceException);
            hideProgress();
        }

        @Override
        public void onRequestSuccess(User user) {
            hideProgress();
            onLoginSaved();
        }
    }

}
