/*
 * Checks what changeApplicationState returns for each change between opened and minimised, what
 * isAppForeground reports, and how event polling follows these changes. EventService is started
 * only when the app opens with a session, and it is stopped when the app is minimised. Storage and
 * EventService.isStarted are static, so newProcess rebuilds Storage without a token and clears the
 * flag before each test. Without that, state from an earlier test would leak into the next one.
 */
package im.hipe.application;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.hipe.Storage;
import im.hipe.model.TokenObject;
import im.hipe.service.EventService;

import static im.hipe.application.HipeApplication.ApplicationState.MINIMIZED;
import static im.hipe.application.HipeApplication.ApplicationState.OPENED;
import static im.hipe.application.HipeApplication.changeApplicationState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Open / minimised / restored counting of HipeApplication, and event polling that follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    @Before
    public void newProcess() {
        Storage.instance = null;
        Storage.getInstance(RuntimeEnvironment.getApplication());
        EventService.isStarted = false;
    }

    @Test
    public void opensMinimisesAndRestores() {
        // As asserted, the first open returns 1 and repeating the current state returns 0.
        // Minimising returns 2, and opening again after that returns 3.
        assertEquals(1, changeApplicationState(OPENED));
        assertEquals(0, changeApplicationState(OPENED));
        assertTrue(HipeApplication.isAppForeground(RuntimeEnvironment.getApplication()));
        assertEquals(2, changeApplicationState(MINIMIZED));
        assertEquals(0, changeApplicationState(MINIMIZED));
        assertFalse(HipeApplication.isAppForeground(RuntimeEnvironment.getApplication()));
        assertEquals(3, changeApplicationState(OPENED));
        // no session: nothing to poll for
        assertFalse(EventService.isStarted);
        // No service intent was sent, which confirms that nothing was started without a token.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pollsEventsWhileOpenWithASession() {
        // A token gives Storage a session, so the next open starts polling.
        Storage.instance.setTokenObject(new TokenObject(5, "t"));
        changeApplicationState(OPENED);
        assertTrue(EventService.isStarted);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started service intent names EventService.
        assertEquals(EventService.class.getName(), started.getComponent().getClassName());
        changeApplicationState(MINIMIZED);
        assertFalse(EventService.isStarted);
        // onLogin starts polling again even though the last state set was MINIMIZED.
        HipeApplication.onLogin();
        assertTrue(EventService.isStarted);
    }
}
