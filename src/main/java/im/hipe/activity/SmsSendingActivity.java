package im.hipe.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import im.hipe.Constants;
import im.hipe.R;
import im.hipe.model.SmsToken;

import java.util.ArrayList;

/**
 * Hands a sent message on to recipients who are not users yet. The server gave each such
 * recipient an auth token (EXTRA_SMS_TOKENS, an ArrayList of SmsToken); for each one the SMS app
 * is opened with a text to their phone that carries the link with their token. The screen itself
 * shows nothing and closes at once.
 */
public class SmsSendingActivity extends BaseActivity {

    /**
     * The link a recipient opens to read the message; %s is their auth token.
     */
    private static final String MESSAGE_LINK = "http://app.example/m/%s";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<SmsToken> smsTokens = (ArrayList<SmsToken>) getIntent().getSerializableExtra(Constants.EXTRA_SMS_TOKENS);
        for (SmsToken smsToken : smsTokens) {
            sendSms(smsToken);
        }
        finish();
    }

    private void sendSms(SmsToken smsToken) {
        String link = String.format(MESSAGE_LINK, smsToken.authToken);
        String text = getString(R.string.message_sms, link);

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsToken.phone));
        sendIntent.putExtra("sms_body", text);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(this, "There are no sms application installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
