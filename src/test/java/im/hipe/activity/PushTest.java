/*
 * Checks that a login posts the device for push and that pushes arriving while the app is in the
 * background become notifications. The push helper builds a host command carrying a JSON payload,
 * and shade reads back what the notification shade shows. Each test registers first, because the
 * device is only posted after login. Each test then sends "home" before the pushes that should
 * show, since pushes that arrive while the app is open leave the shade empty.
 */
package im.hipe.activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import im.hipe.device.NotificationShade;
import im.hipe.device.ScreenTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push: the device's registration after login, and push messages shown as notifications while
 * the app is in the background.
 */
public class PushTest extends ScreenTest {

    /**
     * Values are joined into the JSON without escaping, so the arguments must not contain quotes
     * or backslashes.
     */
    private static String push(String type, String message, String screen) {
        return "push {\"type\":\"" + type + "\",\"title\":\"Bob\",\"message\":\"" + message + "\",\"screen\":\"" + screen + "\"}";
    }

    private static String shade() {
        return NotificationShade.shown(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theDeviceIsPostedAfterLogin() {
        register(PHONE, "abc123");
        run("register");
        // ScreenTest redirects System.out into mServerOut, so the local server's log of the posted
        // device ends up there.
        assertTrue(mServerOut.toString().contains("Push device of +1" + PHONE + ": push-im.hipe-"));
    }

    @Test
    public void pushesStackAndATapOpensTheirScreen() {
        register(PHONE, "abc123");
        run(push("message", "Hello", "dialog_list"));
        assertEquals("", shade()); // the app is open: nothing is shown
        run("home", push("message", "Hello", "dialog_list"), push("message", "Again", "dialog_list"));
        // Two pushes of one type share one entry: the title and newest text, then every line of
        // the stack joined by " | ".
        assertEquals("notification 9000: \"Bob\" \"Again\" lines Hello | Again\n", shade());
        run("notification tap");
        assertEquals("DialogListActivity", screen());
        assertEquals("", shade());
        run("home", push("other", "Your settings", "settings"), "notification tap");
        assertEquals("SettingsActivity", screen());
        // Dismissing empties the shade and also resets the stack, so the next push starts a new
        // entry.
        run("home", push("message", "One", "dialog_list"), push("message", "Two", "dialog_list"), "notification dismiss");
        assertEquals("", shade());
        // No "home" is needed here because the app is still in the background from the previous
        // command.
        run(push("message", "Three", "dialog_list"));
        // The entry has no "lines" part, which shows that the dismissed pushes were not kept.
        assertEquals("notification 9000: \"Bob\" \"Three\"\n", shade());
        // a push that names no screen opens the dialog list
        run("push {\"type\":\"message\",\"title\":\"Bob\",\"message\":\"Four\"}", "notification tap");
        assertEquals("DialogListActivity", screen());
    }

    @Test
    public void aRepeatedPushIsShownOnceAndEachTypeStacksApart() {
        register(PHONE, "abc123");
        // The second Hello is identical to the first, and the friend_registered push is of a
        // different type.
        run("home", push("message", "Hello", "dialog_list"), push("message", "Hello", "dialog_list"),
                push("friend_registered", "Joined", "invite"));
        // The duplicate left no "lines" part, and the other type got its own numbered entry.
        assertEquals("notification 9000: \"Bob\" \"Hello\"\nnotification 9001: \"Bob\" \"Joined\"\n", shade());
        run(push("friend_registered", "Joined too", "invite"));
        // A second push of that type stacks onto that type's entry only.
        assertTrue(shade().contains("notification 9001: \"Bob\" \"Joined too\" lines Joined | Joined too\n"));
    }
}
