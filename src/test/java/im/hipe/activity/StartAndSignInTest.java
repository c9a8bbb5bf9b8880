/*
 * Drives the welcome, registration, code confirmation, login, password recovery, country
 * selection, web page and support flows through host commands, the way a user would. Each test
 * checks the top activity, dialog messages, Storage or the intents the app sent. Every test starts
 * from the empty Storage that ScreenTest sets up, so it begins on the welcome screen. Tests that
 * need an existing account use register or registeredAndLoggedOut first. Confirmation codes are
 * read from the local server by the full number, and the default +1 prefix is written as the
 * leading "1".
 */
package im.hipe.activity;

import android.content.Intent;
import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.device.ScreenTest;
import im.hipe.model.CountryPhoneNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the sign-up / sign-in screens, driven through the host as a user would.
 */
public class StartAndSignInTest extends ScreenTest {

    /** A registered user who has logged out: back on the welcome screen. */
    private void registeredAndLoggedOut(String phone, String password) {
        register(phone, password);
        // Logging out through settings clears the session, but the account stays on the local
        // server for the login tests.
        run("tap tvSettings", "tap tvLogout");
        assertEquals("WelcomeActivity", screen());
    }

    @Test
    public void firstLaunchShowsTheWelcomeScreen() {
        assertEquals("WelcomeActivity", screen());
        assertNull(Storage.instance.getTokenObject());
    }

    @Test
    public void registrationOpensTheHomeScreenWithTheSessionSaved() {
        register(PHONE, "abc123");
        assertEquals("DialogListActivity", screen());
        assertTrue(Storage.instance.isLogin());
        assertNotNull(Storage.instance.getCurrentUser().code);
    }

    @Test
    public void registrationChecksItsInputAndTheCode() {
        run("tap bRegistration", "tap bRegister");
        // With both fields empty, the two errors appear in a single dialog, one per line.
        assertEquals(string(R.string.auth_invalid_phone) + "\n" + string(R.string.error_pass_length), dialogMessage());
        // closed with the Back key instead of OK: the next error shows its dialog too
        mHost.dialog().onBackPressed();
        run("wait 100", "tap bRegister");
        assertEquals(string(R.string.auth_invalid_phone) + "\n" + string(R.string.error_pass_length), dialogMessage());
        run("tap OK", "type etPhoneNumber " + PHONE, "type etPassword abc-123", "tap bRegister");
        // "abc-123" is long enough, so only the format error is shown.
        assertEquals(string(R.string.error_pass_format), dialogMessage());
        run("tap OK", "type etPassword abc123", "tap bRegister");
        assertEquals("AuthConformationActivity", screen());
        // The local server stores the last code it sent for each full number, prefixed here with
        // "1" for +1.
        String code = mHost.server().lastCode("1" + PHONE);
        // Picks a code that is sure to differ from the real one: "1111" when the real code is
        // "0000", otherwise "0000".
        run("type etDigit1 " + (code.equals("0000") ? "1111" : "0000"));
        assertEquals(string(R.string.error_wrong_code), dialogMessage());
        // Back returns to the registration form, so tapping bRegister asks for another code for
        // the same number.
        run("tap OK", "back", "tap bRegister");
        // a second code while the first one is unused and fresh
        assertEquals(string(R.string.error_code_rate_limit), dialogMessage());
    }

    @Test
    @Config(qualifiers = "en")
    public void aLocaleWithoutACountryStartsOnTheUsPrefix() {
        run("tap bRegistration");
        assertEquals("AuthRegistrationActivity", screen());
        // A locale with a language but no country falls back to the +1 prefix.
        assertEquals("+1", text("tvPrefix"));
    }

    @Test
    public void loginWithRightAndWrongPassword() {
        registeredAndLoggedOut(PHONE, "abc123");
        // The first tap opens the login screen and the second submits the empty form. startsWith
        // is used because the message can list more than one error.
        run("tap bLogin", "tap bLogin");
        assertTrue(dialogMessage().startsWith(string(R.string.auth_invalid_phone)));
        run("tap OK", "type etPhoneNumber " + PHONE, "type etPassword wrong1", "tap bLogin");
        assertEquals(string(R.string.error_wrong_pass), dialogMessage());
        run("tap OK", "type etPassword abc123", "tap bLogin");
        assertEquals("DialogListActivity", screen());
        assertTrue(Storage.instance.isLogin());
    }

    @Test
    public void forgottenPasswordIsReplaced() {
        registeredAndLoggedOut(PHONE, "abc123");
        run("tap bLogin", "tap tvForgotPassword", "type etPhoneNumber " + PHONE, "tap bSend");
        // typeCode enters the recovery code that the server sent to the +1 number.
        typeCode("1" + PHONE);
        assertEquals("AuthNewPasswordActivity", screen());
        run("type etPassword newpass1", "tap bDone");
        // the recovery ends on the welcome screen, with the new password to log in with
        assertEquals("WelcomeActivity", screen());
        run("tap bLogin", "type etPhoneNumber " + PHONE, "type etPassword newpass1", "tap bLogin");
        assertEquals("DialogListActivity", screen());
    }

    @Test
    public void callMeCountsDownThenCalls() {
        run("tap bRegistration", "type etPhoneNumber " + PHONE, "type etPassword abc123", "tap bRegister");
        assertFalse(mHost.find("bAction").isEnabled());
        // Right after the code screen opens, the button is disabled and the label shows 29 seconds
        // left.
        assertEquals(string(R.string.auth_call_me) + " (29)", text("tvAction"));
        // Idling the main looper for 31 seconds runs the countdown past zero, which enables the
        // button.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(mHost.find("bAction").isEnabled());
        run("tap bAction");
        // The server log marks a code that was requested as a call.
        assertTrue(mServerOut.toString().contains("(by call)"));
        // Five more seconds after the call request, the problem text changes to the "still have
        // problems" string.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(string(R.string.auth_still_have_problems), text("tvProblem"));
    }

    @Test
    public void countrySelectChangesFlagAndPrefix() {
        run("tap bRegistration", "tap ivFlag");
        assertEquals("CountrySelectActivity", screen());
        AdapterView<?> list = (AdapterView<?>) mHost.find("list");
        int russia = -1;
        // Scans every row and keeps the index of the last one with code "RU". If there is none,
        // russia stays -1.
        for (int i = 0; i < list.getCount(); i++) {
            if ("RU".equals(((CountryPhoneNumber) list.getItemAtPosition(i)).code)) {
                russia = i;
            }
        }
        run("row list " + russia);
        assertEquals("AuthRegistrationActivity", screen());
        assertEquals("+7", text("tvPrefix"));
        run("type etPhoneNumber 9991234567", "type etPassword abc123", "tap bRegister");
        // The code was requested under prefix 7, which shows that the chosen country replaced +1.
        assertNotNull(mHost.server().lastCode("79991234567"));
    }

    @Test
    public void termsAndPrivacyOpenInTheWebScreen() {
        run("tap bRegistration", "tap " + string(R.string.auth_terms_of_service));
        assertEquals("WebActivity", screen());
        // WebActivity receives the page address and title as the EXTRA_URL and EXTRA_TITLE extras.
        Intent intent = mHost.top().getIntent();
        assertEquals("http://app.example/docs/terms_of_service.html", intent.getStringExtra("EXTRA_URL"));
        assertEquals(string(R.string.auth_terms_of_service), intent.getStringExtra("EXTRA_TITLE"));
        run("back", "tap " + string(R.string.auth_privacy_policy));
        assertEquals("http://app.example/docs/privacy_policy.html", mHost.top().getIntent().getStringExtra("EXTRA_URL"));
    }

    @Test
    public void cantGetTheCodeWritesToSupport() {
        run("tap bRegistration", "type etPhoneNumber " + PHONE, "type etPassword abc123", "tap bRegister", "tap tvProblem");
        // The last intent sent outside the app is a chooser that wraps an email intent.
        Intent chooser = mHost.outside.get(mHost.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The email body includes the full number so that support can identify the account.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("1" + PHONE));
    }

    @Test
    public void savedSessionGoesStraightHome() {
        register(PHONE, "abc123");
        String code = Storage.instance.getCurrentUser().code;
        // A restart keeps Storage, so the app skips the welcome screen and keeps the same user
        // code.
        run("restart");
        assertEquals("DialogListActivity", screen());
        assertEquals(code, Storage.instance.getCurrentUser().code);
    }
}
