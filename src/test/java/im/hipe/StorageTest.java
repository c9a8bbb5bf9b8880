/*
 * Robolectric tests of Storage's session and friend state. Each test starts from a Storage rebuilt
 * by newProcess, which drops the static instance and asks for it again from the application
 * context, as a restarted process would. A token written before such a reset must therefore be
 * read back from what Storage saved, not from the earlier object. The tests cover the token across
 * restarts and logout, friend lookup and renaming, and the local broadcast sent when the user's
 * code changes.
 */
package im.hipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import im.hipe.model.Friend;
import im.hipe.model.TokenObject;
import im.hipe.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session holder: token kept across restarts, one instance under all its names, friends.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void newProcess() {
        // Clearing the static field first leaves the following getInstance call no earlier object
        // to hand back. Without it, every test would share one in-memory state.
        Storage.instance = null;
        Storage.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sessionSurvivesARestartAndLogoutEndsIt() {
        Storage.instance.setTokenObject(new TokenObject(7, "tok"));
        // This is a simulated restart between writing and reading the token, so the uid 7 and
        // "tok" checked next come from the saved session.
        newProcess();
        TokenObject token = Storage.instance.getTokenObject();
        assertEquals(7, token.uid);
        assertEquals("tok", token.token);
        Storage.instance.logout();
        // After logout the uid reads as INVALID_UID, and after another restart no token comes
        // back, so logout clears the saved session too.
        assertEquals(Storage.INVALID_UID, Storage.instance.getMyUid());
        newProcess();
        assertNull(Storage.instance.getTokenObject());
    }

    @Test
    public void friends() {
        Friend friend = new Friend();
        friend.user = new User();
        friend.user.id = 9;
        friend.name = "Ann";
        Map<Long, Friend> map = new HashMap<>();
        map.put(9L, friend);
        // Friends are keyed by uid. The map holds only 9, so uid 10 is neither a friend nor found.
        Storage.instance.setFriendMap(map);
        assertTrue(Storage.instance.isFriend(9));
        assertFalse(Storage.instance.isFriend(10));
        assertNull(Storage.instance.getFriend(10));
        Storage.instance.renameFriend(9, "Bea");
        assertEquals("Bea", Storage.instance.getFriendName(9));
        // Renaming an unknown uid must throw IllegalStateException. fail() is reached only if the
        // call returns normally.
        try {
            Storage.instance.renameFriend(10, "X");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aNewCodeOfTheUserIsBroadcast() {
        final List<String> codes = new ArrayList<>();
        // The receiver records the EXTRA_HIPE_ID of every ACTION_HIPE_ID_CHANGED local broadcast,
        // so the assertions count broadcasts as well as reading their values.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("EXTRA_HIPE_ID"));
            }
        }, new IntentFilter("ACTION_HIPE_ID_CHANGED"));
        User user = new User();
        user.code = "abc";
        Storage.instance.setCurrentUser(user);
        // The second user's code differs from the first only in case ("abc" then "ABC"), and that
        // must not broadcast. Only setHipeId with a new code does, so exactly one broadcast,
        // "newcode", is expected.
        User same = new User();
        same.code = "ABC";
        Storage.instance.setCurrentUser(same);
        Storage.instance.setHipeId("newcode");
        // LocalBroadcastManager delivers through the main looper, and idling it runs the pending
        // deliveries before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, codes.size());
        assertEquals("newcode", codes.get(0));
    }
}
