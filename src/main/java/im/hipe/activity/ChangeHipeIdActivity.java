/*
 * Lets the user change the current user's code. The field is prefilled with the stored code.
 * Tapping the button or pressing Send or Enter goes to one handler. That handler closes the screen
 * if nothing changed, shows an error if the text fails validation, and otherwise locks the
 * controls and sends a ChangeHipeIdRequest through the spice manager. The request listener unlocks
 * the controls on both outcomes. On success it writes the new value into Storage and the spice
 * cache, then closes the screen.
 */
package im.hipe.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.ChangeHipeIdRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeHipeIdActivity extends BaseActivity {

    /**
     * These bounds go into the validation regex and are reused by showHipeIdInvalid to choose
     * which error text to show.
     */
    private final static int MIN_HIPE_ID_LENGTH = 4;
    private final static int MAX_HIPE_ID_LENGTH = 16;

    private EditText etHipeId;
    private TextView tvError;
    /**
     * Disabled together with the field while a request is in flight, so the user can't resubmit
     * from these controls.
     */
    View bChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_hipe_id_lay);

        etHipeId = (EditText) findViewById(R.id.etGroupName);
        User user = Storage.instance.getCurrentUser();
        etHipeId.setText(user.code);
        etHipeId.requestFocus();
        // The IME Send action and a plain Enter key (IME_NULL with KEYCODE_ENTER) both go to the
        // same handler as the button; returning true consumes the event.
        etHipeId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onChangeClick();
                    return true;
                } else if (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onChangeClick();
                    return true;
                }
                return false;
            }
        });

        tvError = (TextView) findViewById(R.id.tvError);
        tvError.setVisibility(View.GONE);

        bChange = findViewById(R.id.bChange);
        bChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeClick();
            }
        });

        // Registering the progress view lets showProgress and hideProgress toggle it; it starts
        // hidden.
        View progressBar = findViewById(R.id.progressBar);
        setProgressView(progressBar);
        hideProgress();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
    }

    /**
     * The unchanged check runs first. With a stored code of "abcd", the text "abcd" just closes
     * the screen, while "ab" fails validation and shows an error. The comparison is
     * case-sensitive, so "Abcd" is validated and sent.
     */
    private void onChangeClick(){
        tvError.setVisibility(View.GONE);
        if (Storage.instance.getCurrentUser().code.equals(etHipeId.getText().toString())) {
            finish();
        } else if (isHipeIdValid()) {
            // These stay disabled until onRequestFinished runs from the listener.
            etHipeId.setEnabled(false);
            bChange.setEnabled(false);
            showProgress();
            sendHipeId();
        } else {
            showHipeIdInvalid();
        }
    }

    private void sendHipeId() {
        CharSequence hipeId = etHipeId.getText();
        if (hipeId == null)
            throw new IllegalStateException("etHipeId's text is null");
        // The field is disabled while the request runs, so onHipeIdChanged later reads the same
        // text that was sent here.
        ChangeHipeIdRequest request = new ChangeHipeIdRequest(hipeId.toString());
        ChangeHipeIdRequestListener listener = new ChangeHipeIdRequestListener();
        getSpiceManager().execute(request, listener);
    }

    private void onRequestFinished(){
        etHipeId.setEnabled(true);
        bChange.setEnabled(true);
        hideProgress();
    }

    /**
     * Updates the in-memory user through Storage first. It then puts that updated user into the
     * spice cache under CACHE_CURRENT_USER, so the cached copy holds the new code.
     */
    private void onHipeIdChanged() {
        Storage.instance.setHipeId(etHipeId.getText().toString());
        getSpiceManager().putInCache(User.class, Storage.CACHE_CURRENT_USER, Storage.instance.getCurrentUser());
        finish();
    }

    private final class ChangeHipeIdRequestListener extends BaseRequestListener<OkResponse> {

        public ChangeHipeIdRequestListener() {
            super(ChangeHipeIdActivity.this);
        }

        /**
         * Unlocks the controls before anything else. Only the API_AlreadyInUse code, compared
         * case-insensitively, gets a dialog here; any other code returns false, meaning not
         * handled by this method.
         */
        @Override
        public boolean handleError(HipeException error) {
            onRequestFinished();
            boolean handled = false;
            String code = error.getCode();
            if ("API_AlreadyInUse".equalsIgnoreCase(code)) {
                showErrorDialog(getString(R.string.error_code_already_in_use));
                handled = true;
            }
            return handled;
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            onRequestFinished();
            onHipeIdChanged();
        }
    }

    private boolean isHipeIdValid() {
        if (etHipeId == null)
            throw new IllegalStateException("There is no password field");

        // This builds the pattern "[a-zA-Z0-9]{4,16}", and matches() requires the whole text to
        // fit it. "user_1" fails on the underscore and "abc" fails on length.
        Pattern pattern = Pattern.compile(String.format("[a-zA-Z0-9]{%d,%d}", MIN_HIPE_ID_LENGTH, MAX_HIPE_ID_LENGTH));
        Matcher m = pattern.matcher(etHipeId.getText());
        return m.matches();
    }

    private void showHipeIdInvalid() {
        tvError.setVisibility(View.VISIBLE);

        CharSequence hipeId = etHipeId.getText();
        if (hipeId == null)
            throw new IllegalStateException("etHipeId's text is null");

        // If the length is in range, the regex must have failed on a character, so the symbols
        // message is shown. Otherwise the length message is shown. For example, "ab!" has length 3
        // and gets the length message even though it also contains '!'.
        if (hipeId.length() >= MIN_HIPE_ID_LENGTH && hipeId.length() <= MAX_HIPE_ID_LENGTH)
            tvError.setText(R.string.settings_hipe_id_restriction_symbols);
        else
            tvError.setText(R.string.settings_hipe_id_restriction_length);
    }
}
