/*
 * Collects a four-digit confirmation code typed across four single-character fields, then sends it
 * with the phone number from the launching intent in a CheckCodeRequest once all four are filled.
 * Each field's TextWatcher routes edits to onCharAdded, onCharDeleted or onPasteCode, and
 * mIsPreventEnterHandling mutes those handlers while the code rewrites field text itself. A
 * countdown timer keeps the call-me button disabled and drives its label; after that a
 * CallMeRequest can be sent, and a problem link opens an email draft with device details. A
 * confirmed code is returned to the caller, or in recovery mode handed to the new-password screen,
 * whose success is passed back up.
 */
package im.hipe.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.CallMeRequest;
import im.hipe.request.CheckCodeRequest;

public class AuthConformationActivity extends BaseActivity {
	/**
	 * Read from EXTRA_IS_FOR_RECOVERY, default false; onCodeConfirmed uses it to choose between
	 * opening the new-password screen and returning the code to the caller.
	 */
	private boolean mIsForRecovery;
    private static final String TAG = "hipe.AuthConfirmationActivity";

	/**
	 * Phone number the code was sent to; it goes into the check and call-me requests and into the
	 * support email body.
	 */
	private String mPhoneNumber;
	private CountDownTimer mTimer;
	/**
	 * Field ids in code order; index i is the digit position given to the text handlers and the
	 * order in which checkCode joins the fields.
	 */
	private static final int[] DIGITS_RES = {R.id.etDigit1, R.id.etDigit2, R.id.etDigit3, R.id.etDigit4};
	private EditText[] mDigitsViews;

    // Это нужно, чтобы когда мы делаем setText(""), мы не попали на onTextChanged и прочий onCharDeleted
    private boolean mIsPreventEnterHandling = false; 

    /**
     * Seconds left before call-me is allowed; the timer's ticks lower it and updateViews reads it.
     */
    private int callCountdown;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    mPhoneNumber = getIntent().getStringExtra(Constants.EXTRA_PHONE_NUMBER);
	    mIsForRecovery = getIntent().getBooleanExtra(Constants.EXTRA_IS_FOR_RECOVERY, false);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.auth_confirm);
	    initUI();
	    // Call-me starts locked for 30 seconds.
	    startTimer(30);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override 
	public void finish() {
		super.finish();
        overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
	}

	protected void initUI() {
		View bBack = findViewById(R.id.ivBack);
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.auth_confirmation_code);
		
		View bAction = findViewById(R.id.bAction);
		bAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callMe();
			}
		});
		
		View tvProblem = findViewById(R.id.tvProblem);
		tvProblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendProblem();
			}
		});
		
		mDigitsViews = new EditText[DIGITS_RES.length];
		for (int i = 0; i < DIGITS_RES.length; i++) {
			mDigitsViews[i] = (EditText) findViewById(DIGITS_RES[i]);
            // Each field is emptied before its watcher is attached, so this setText reaches no
            // handler.
            mDigitsViews[i].setText("");
			final int digitNum = i;
			mDigitsViews[i].addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mIsPreventEnterHandling) {
                        return;
                    }
                    
                    // Classifies the edit by the watcher's counts. Characters removed with none
                    // inserted is a deletion, more than one inserted is a paste, and exactly one
                    // inserted over at most one removed is a typed digit; typing into an empty
                    // field gives before 0 and count 1.
                    if (before > 0 && count == 0) {
                        onCharDeleted(digitNum);
                    } else if (count > 1) {
                        onPasteCode(digitNum, s);
                    } else if (before < 2 && count == 1) {
                        onCharAdded(digitNum, s, start, before, count);
                    }
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void afterTextChanged(Editable s) {}
			});
		}
		
		// The progress view is optional in the layout and is registered only when present.
		View vProgress = findViewById(R.id.vProgress);
		if (vProgress != null) {
			vProgress.setVisibility(View.GONE);
			setProgressView(vProgress);
		}
	}

	/**
	 * Example: with callCountdown 12 the button shows the call-me label plus "(12)", is dimmed to
	 * 0.7 and disabled, and the problem link is hidden. At 9 the link shows the can't-get-code
	 * text. At 0 the button is enabled again and the link is left as it was.
	 */
	private void updateViews() {
		TextView tvAction = (TextView) findViewById(R.id.tvAction);
		View bAction = findViewById(R.id.bAction);
		TextView tvProblem = (TextView) findViewById(R.id.tvProblem);

		if (callCountdown > 0) {
			String actionText = String.format("%s (%d)", getString(R.string.auth_call_me), callCountdown);
			tvAction.setText(actionText);
			bAction.setAlpha(0.7f);
			bAction.setEnabled(false);
			if (callCountdown < 10) {
				tvProblem.setText(getString(R.string.auth_cantcode));
				tvProblem.setAlpha(1.0f);
			} else {
				tvProblem.setAlpha(0.0f);
			}
		} else {
			String actionText = getString(R.string.auth_call_me);
			tvAction.setText(actionText);
			bAction.setAlpha(1.0f);
			bAction.setEnabled(true);
		}
	}

	private void startTimer(int countDown) {
		// Only one timer runs at a time; mTimer is cleared only in onFinish, and cancelled in onDestroy.
		if (mTimer == null) {
			callCountdown = countDown;
			// Runs countDown seconds plus 5 more and ticks every second. For 30 that is 35000 ms,
			// so the counter reaches 0 before the timer would end, and the tick after that cancels
			// it.
			mTimer = new CountDownTimer(1000 * countDown + 5000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (callCountdown > 0) {
						callCountdown--;
					} else {
						mTimer.cancel();
					}
					// Runs on every tick, including the cancelling one, so the button is
					// re-enabled once the counter reaches 0.
					updateViews();
				}
				
				@Override
				public void onFinish() {
					mTimer = null;
				}
			};
			mTimer.start();
		}
	}
	

	/**
	 * Builds a plain-text footer for the support email with the package name and version name, or
	 * "Unknown" when the package lookup throws NameNotFoundException. It then adds the device
	 * manufacturer, product, model, OS release, SDK string and the ANDROID_ID setting.
	 */
	public static String getAppInfoText(Activity ctx) {
		StringBuilder text = new StringBuilder(1024);
		text.append("\n\n\n-- Version Info --\n" + "Application: " + ctx.getPackageName() + "\nVersion: ");
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getApplication().getPackageName(), 0);
			text.append(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			text.append("Unknown");
		}
		text.append("\nManufacturer: " + Build.MANUFACTURER + "\nProduct: " + Build.PRODUCT + "\nModel: " 
		+ Build.MODEL + "\nRelease Version: " + android.os.Build.VERSION.RELEASE + "\nSDK Version: " 
		+ android.os.Build.VERSION.SDK + "\nID : " + Settings.Secure.getString(ctx.getContentResolver(), 
		Settings.Secure.ANDROID_ID) + "\n\n");
		return text.toString();
	}

	private void sendProblem() {
		try {
			Log.d("", "started checkCode email");
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle email messages.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.auth_confrim_problem_mail_subject));
			StringBuilder text = new StringBuilder(1024);
			// The localized body template takes the phone number through String.format, and the
			// device footer is appended after it.
			text.append(String.format(getString(R.string.auth_confrim_problem_mail_text), mPhoneNumber));
			text.append(getAppInfoText(this));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
			Intent i = Intent.createChooser(emailIntent, getString(R.string.send_email));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			Log.d("", "end checkCode email");
		} catch (ActivityNotFoundException e) {
			Log.e("", e.toString());
			Toast.makeText(this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Keeps each field to one character and moves any overflow onward. The selection is the cursor
	 * after the edit: 1 means the field was empty and now holds the digit, and 2 means a second
	 * digit was typed after an existing one. Example: field 0 holds "5" and the user types "7", so
	 * s is "57" and selection is 2. Field 0 is reset to "5", and "7" is left over for field 1.
	 */
	private void onCharAdded(int digitNum, CharSequence s, int start, int before, int count) {
        Log.v(TAG, "onCharAdded: " + digitNum + ":" + s + ":" + start + ":" + before + ":" + count);
	    EditText digit = mDigitsViews[digitNum];
        int selection = digit.getSelectionStart();
        CharSequence leftover = null;
        // The setText calls on this field below must not run this handler again (a second checkCode).
        mIsPreventEnterHandling = true;
        if (selection == 1) {
            digit.setText(s.subSequence(0, 1));
            digit.setSelection(1);
        } else if (selection == 2) {
            digit.setText(s.subSequence(0, 1));
            leftover = s.subSequence(1, 2);
        }
        // On the last field the leftover replaces its content, since no field follows, and every
        // digit added here triggers checkCode.
        if (digitNum == mDigitsViews.length - 1) {
            if (leftover != null) {
                digit.setText(leftover);
                digit.setSelection(1);
            }
            mIsPreventEnterHandling = false;
            checkCode();
        } else {
            // The flag is cleared before writing into the next field, so that write goes through
            // the next field's own watcher like a typed digit.
            mIsPreventEnterHandling = false;
            EditText nextDigit = mDigitsViews[digitNum + 1];
            if (leftover != null) {
                nextDigit.requestFocus();
                nextDigit.setText(leftover);
                nextDigit.setSelection(1);
            }
        }
	}
	
	/**
	 * After a field loses its character, focus moves to the previous field with the cursor at its
	 * end; in field 0 focus stays put.
	 */
	private void onCharDeleted(int digitNum) {
        Log.v(TAG, "onCharDeleted: " + digitNum);
        if (digitNum != 0) {
            EditText prevDigit = mDigitsViews[digitNum - 1];
            prevDigit.requestFocus();
            prevDigit.setSelection(prevDigit.getText().length());
        }
	}
	
	private void onPasteCode(int digitNum, CharSequence s) {
	}

	protected void checkCode() {
		StringBuilder codeBuilder = new StringBuilder();
		for (EditText digit : mDigitsViews) {
			codeBuilder.append(digit.getText());
		}
		String code = codeBuilder.toString();
        // An empty field shortens the code (fields 1, 2, empty, 4 give length 3): nothing is sent yet.
        if (code.length() != 4) {
            return;
        }
        showProgress();
        CheckCodeRequest request = new CheckCodeRequest(mPhoneNumber, code);
        // The listener keeps the exact code that was sent, so the confirmed value matches the
        // request and not whatever the fields hold by then.
        CheckCodeRequestListener listener = new CheckCodeRequestListener(code);
		getSpiceManager().execute(request, listener);
	}
	
	private final class CheckCodeRequestListener extends BaseRequestListener<OkResponse> {
		private final String mCode;

		public CheckCodeRequestListener(String code) {
            super(AuthConformationActivity.this);
			mCode = code;
        }

        /**
         * Only API_Rejected is handled here, with a wrong-code dialog whose dismissal clears all
         * fields; other codes return false and are not handled by this listener.
         */
        @Override
		public boolean handleError(HipeException error) {
			hideProgress();
			boolean handled = false;
			String code = error.getCode();
			if ("API_Rejected".equalsIgnoreCase(code)) {
				showErrorDialog(getString(R.string.error_wrong_code), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        clearCode();
                    }
                });
				handled = true;
			}
			return handled;
		}
		
		@Override
		public void onRequestSuccess(OkResponse okResponse) {
			hideProgress();
            onCodeConfirmed(mCode);
		}
	}

    /**
     * In recovery mode the phone and confirmed code go on to the new-password screen, and this
     * screen stays open for its result. Otherwise the code is returned as EXTRA_SMS_CODE with
     * RESULT_OK and the screen closes.
     */
    private void onCodeConfirmed(String code) {
		if (mIsForRecovery) {
			Intent intent = Intents.showAuthNewPasswordActivity(this, mPhoneNumber, code);
			// The request code must match the check in onActivityResult.
			startActivityForResult(intent, Constants.REQ_NEW_PASSWORD);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
		} else {
			Intent result = new Intent();
			result.putExtra(Constants.EXTRA_SMS_CODE, code);
			setResult(RESULT_OK, result);
			finish();
		}
	}


    /**
     * The flag keeps the four setText calls from reaching onCharDeleted, which would move focus
     * backwards field by field; focus then returns to the first field for re-entry.
     */
    private void clearCode() {
        mIsPreventEnterHandling = true;
        for (final EditText digit : mDigitsViews) {
            digit.setText("");
        }
        mIsPreventEnterHandling = false;
        mDigitsViews[0].requestFocus();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished password reset passes RESULT_OK on to this screen's caller, then leaves
		// through onBackPressed.
		if (requestCode == Constants.REQ_NEW_PASSWORD
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			onBackPressed();
		}
	}
	
	/**
	 * Hides the problem link while the call is requested; stillHaveProblem shows it again with new
	 * text.
	 */
	private void callMe() {
		TextView tvProblem = (TextView) findViewById(R.id.tvProblem);
		tvProblem.setAlpha(0.0f);
		requestCallMe(mPhoneNumber);
	}
	
	protected void requestCallMe(String phoneNumber) {
		showProgress();
		CallMeRequest request = new CallMeRequest(phoneNumber);
		getSpiceManager().execute(request, new RequestCallMeListener(this));
	}
	
	private final class RequestCallMeListener extends BaseRequestListener<OkResponse> {
        public RequestCallMeListener(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
		public void onRequestFailure(SpiceException spiceException) {
			stillHaveProblem();
			// Scheduled before the base handling, so the delayed follow-up runs on failure as well
			// as on success.
			super.onRequestFailure(spiceException);
		}

		@Override
		public void onRequestSuccess(OkResponse okResponse) {
			stillHaveProblem();
			// A reply whose isOk is false is only logged, and the screen takes the same path as on
			// success.
			if (!okResponse.isOk()) {
				Log.e(TAG, "Error in request sms code: " + okResponse.getError());
			}
		}
		
		/**
		 * Maps three server codes to their own error dialogs and returns true; any other code
		 * returns false and is left unhandled here.
		 */
		@Override
		public boolean handleError(HipeException error) {
			String code = error.getCode();
			if ("API_RateLimit".equalsIgnoreCase(code)) {
				showErrorDialog(getResources().getString(R.string.error_code_rate_limit));
			} else if ("API_OverLimit".equalsIgnoreCase(code)) {
				showErrorDialog(getResources().getString(R.string.error_code_over_limit));
			} else if ("API_BadParams".equalsIgnoreCase(code)) {
				showErrorDialog(getResources().getString(R.string.error_server));
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Waits 5000 ms on a Handler for the current thread, then hides progress and shows the
	 * still-having-problems text on the problem link.
	 */
	private void stillHaveProblem() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgress();
				TextView tvProblem = (TextView) findViewById(R.id.tvProblem);
				tvProblem.setText(getString(R.string.auth_still_have_problems));
				tvProblem.setAlpha(1.0f);
			}
		}, 5000);
	}
	
}
