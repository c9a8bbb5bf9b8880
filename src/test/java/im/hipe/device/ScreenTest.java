/*
 * Serves as the base of the UI tests that drive the app through a Host from its first screen.
 * startApp builds a new Storage and a new Host and redirects System.out into mServerOut, so the
 * local server's output, such as SMS codes, can be checked. stopApp stops the host, restores
 * System.out and clears the reply-window property. The helpers turn host commands and lookups into
 * short calls, and register chains them into a full sign-up that ends on the home screen.
 */
package im.hipe.device;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import im.hipe.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app from its start through the host, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {DeviceCamera.class, DeviceRecorder.class, DeviceMetadata.class})
public abstract class ScreenTest {

    // The number is stored without a country prefix; register and typeCode add "1" for the default
    // +1.
    protected static final String PHONE = "5551234567";
    protected Host mHost;
    /** What the local server printed (the SMS codes). */
    protected final ByteArrayOutputStream mServerOut = new ByteArrayOutputStream();
    // Holds the stream that System.out had before startApp, so that stopApp can restore it.
    private PrintStream mStdout;

    @Before
    public void startApp() throws Exception {
        // a new process
        Storage.instance = null;
        Storage.getInstance(RuntimeEnvironment.getApplication());
        mStdout = System.out;
        // A restart uses the same mServerOut, so output from before and after the restart builds
        // up in one buffer.
        System.setOut(new PrintStream(mServerOut, true));
        // The host's own output is sent to a buffer that nothing reads.
        mHost = new Host(new PrintStream(new ByteArrayOutputStream()));
        mHost.start();
    }

    @After
    public void stopApp() {
        mHost.stop();
        System.setOut(mStdout);
        // Clearing the property means a later test's server does not inherit a shortened reply
        // window.
        System.clearProperty("hipe.server.replyWindow");
    }

    /** Starts the app again, with a local server whose reply window lasts this many seconds. */
    protected void restartWithReplyWindow(int seconds) throws Exception {
        // The property is set before the app starts again, so it is already in place when the new
        // server starts.
        System.setProperty("hipe.server.replyWindow", String.valueOf(seconds));
        mHost.stop();
        startApp();
    }

    protected void run(String... commands) {
        // Commands run one after another in the given order.
        for (String command : commands) {
            mHost.command(command);
        }
    }

    protected String screen() {
        // Gives the simple class name of the top activity, such as "WelcomeActivity".
        return mHost.top().getClass().getSimpleName();
    }

    protected String text(String id) {
        return ((TextView) mHost.find(id)).getText().toString();
    }

    protected String dialogMessage() {
        // Fails with "no dialog" when no dialog is showing, instead of failing later in the cast.
        assertNotNull("no dialog", mHost.dialog());
        return shadowOf((AlertDialog) mHost.dialog()).getMessage().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected void typeCode(String phone) {
        // The whole code is typed into the first digit field as one string.
        run("type etDigit1 " + mHost.server().lastCode(phone));
    }

    /** Registers from the welcome screen and ends on the home screen. */
    protected void register(String phone, String password) {
        run("tap bRegistration", "type etPhoneNumber " + phone, "type etPassword " + password, "tap bRegister");
        // Checking the confirmation screen first means a rejected form fails here, not while
        // typing the code.
        assertEquals("AuthConformationActivity", screen());
        typeCode("1" + phone);
    }
}
