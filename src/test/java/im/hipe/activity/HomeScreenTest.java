/*
 * Drives the home screen through the shared screen-test host. Each test registers a phone with
 * code "abc123" and has other users act on the test server through OtherUser. It then issues text
 * commands such as "pull list", "row list ..." or "tap ..." via run() and checks views, screens
 * and server state. Helpers build Bob's side of a dialog, read rows from the pull-to-refresh list,
 * collect the phones the server holds after the ten-second posting delay, and imitate the compose
 * screen's send broadcast. Tests that depend on the reply window call restartWithReplyWindow
 * before register, then let it pass in both real and main-looper time.
 */
package im.hipe.activity;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;

import im.hipe.Intents;
import im.hipe.R;
import im.hipe.adapter.DialogListAdapter;
import im.hipe.Storage;
import im.hipe.device.OtherUser;
import im.hipe.device.ScreenTest;
import im.hipe.model.Contact;
import im.hipe.model.DialogObject;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;
import im.hipe.model.User;
import im.hipe.model.TokenObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: dialogs, the contacts section, settings, and what they start.
 */
public class HomeScreenTest extends ScreenTest {

    /**
     * Bob's local number; bobWrites and aTakenCodeIsRefused both prefix it with "1" when creating
     * his OtherUser, so they address the same account on the server.
     */
    private static final String BOB = "5550002222";

    /** Bob, on another phone, adds the user and sends him a message. */
    private OtherUser bobWrites() throws Exception {
        OtherUser bob = new OtherUser(mHost.server(), "1" + BOB);
        // My uid comes from Storage, which register fills in; every caller registers before
        // calling this.
        long me = Storage.instance.getMyUid();
        bob.befriend(me);
        bob.send(me, "Hello");
        return bob;
    }

    private android.widget.ListView list() {
        // Unwraps the pull-to-refresh widget found under "list" to the plain ListView, so
        // positions and child views can be read directly.
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) mHost.find("list")).getRefreshableView();
    }

    private DialogObject row(int position) {
        // Casts whatever the list holds at that position; the tests call it only with positions 1
        // and 2, where dialog rows sit.
        return (DialogObject) list().getItemAtPosition(position);
    }

    @Test
    public void dialogsAreListedAndRefreshed() throws Exception {
        register(PHONE, "abc123");
        bobWrites();
        // Before the pull the row still shows the create-message placeholder, so Bob's message
        // reaches the list only through the refresh.
        assertEquals(string(R.string.message_create), text("tvName"));
        run("pull list");
        // Bob is not my friend, so his dialog is named as the mysterious user, and its state joins
        // the new-message text and the "now" time with one space.
        assertEquals(string(R.string.message_mysterious_user), text("tvName"));
        assertEquals(string(R.string.message_new) + " " + string(R.string.times_now), text("tvState"));
    }

    @Test
    public void aSecondStartShowsTheCachedListThenTheServers() throws Exception {
        register(PHONE, "abc123");
        OtherUser bob = bobWrites();
        run("pull list");
        // This second message is sent after the first pull, so only the restarted home screen can
        // pick it up; only the start of the state is compared because the time part may differ.
        bob.send(Storage.instance.getMyUid(), "Again");
        run("restart");
        assertEquals("DialogListActivity", screen());
        assertEquals(string(R.string.message_mysterious_user), text("tvName"));
        assertTrue(text("tvState").startsWith(string(R.string.message_new)));
    }

    @Test
    public void selectedContactsGoToTheMessageScreen() throws Exception {
        register(PHONE, "abc123");
        bobWrites();
        // Tapping an address-book row selects that contact; one selection is enough to show the
        // send button and the via-SMS bar.
        run("pull list", "row list Alice Moore");
        assertTrue(mHost.find("bSend").isShown() && mHost.find("lViaSms").isShown());
        run("row list Carol White", "tap bSend");
        assertEquals("MessageListActivity", screen());
        // The send carries the selected contacts to the message screen as a parcelable list under
        // EXTRA_FRIENDS.
        ArrayList<Friend> friends = mHost.top().getIntent().getParcelableArrayListExtra("EXTRA_FRIENDS");
        List<String> names = new ArrayList<>();
        for (Contact friend : friends) {
            names.add(friend.name);
        }
        // The collected names double as the assertion message, so a failure shows which friends
        // arrived.
        assertTrue(names.toString(), names.contains("Alice Moore") && names.contains("Carol White"));
        run("back");
        // Looked up on the activity on top after back, so it is the returned home screen whose SMS
        // bar must be hidden.
        assertFalse(mHost.top().findViewById(R.id.lViaSms).isShown());
    }

    @Test
    public void settingsShowAndChangeTheCodeAndLogOut() {
        register(PHONE, "abc123");
        String code = Storage.instance.getCurrentUser().code;
        run("tap tvSettings");
        assertEquals(code, text("tvCode"));
        // "ab" fails the length rule first; "ab-cd" passes length but fails the symbol rule;
        // "annie42" is accepted and leaves settings open with the new code shown.
        run("tap tvChange", "type etGroupName ab", "tap bChange");
        assertEquals(string(R.string.settings_hipe_id_restriction_length), text("tvError"));
        run("type etGroupName ab-cd", "tap bChange");
        assertEquals(string(R.string.settings_hipe_id_restriction_symbols), text("tvError"));
        run("type etGroupName annie42", "tap bChange");
        assertEquals("SettingsActivity", screen());
        assertEquals("annie42", text("tvCode"));
        // The new code must survive a restart, so it is read back after the app starts again.
        run("restart", "tap tvSettings");
        assertEquals("annie42", text("tvCode"));
        run("tap tvContactUs");
        // Contact us hands a chooser to the host's record of outside intents; the email it wraps
        // under EXTRA_INTENT must quote the new code.
        Intent chooser = mHost.outside.get(mHost.outside.size() - 1);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("annie42"));
        run("tap tvLogout");
        assertEquals("WelcomeActivity", screen());
        // After logout a restart must still land on welcome, so the signed-in state is cleared and
        // not just the screen.
        run("restart");
        assertEquals("WelcomeActivity", screen());
    }

    @Test
    public void aTakenCodeIsRefused() throws Exception {
        register(PHONE, "abc123");
        OtherUser bob = new OtherUser(mHost.server(), "1" + BOB);
        // Bob's account already exists on the server, so his code is taken and the change is
        // refused with the already-in-use dialog.
        run("tap tvSettings", "tap tvChange", "type etGroupName " + bob.code, "tap bChange");
        assertEquals(string(R.string.error_code_already_in_use), dialogMessage());
    }

    @Test
    public void headerItemsStartTheirScreens() {
        register(PHONE, "abc123");
        run("tap tvInviteFriends");
        assertEquals("InviteActivity", screen());
        // Back returns to home before the second header item is tapped.
        run("back", "tap tvAddContact");
        assertEquals("AddContactActivity", screen());
    }

    @Test
    public void anExpiredDialogShowsItsStatsThenGoes() throws Exception {
        // A one-second reply window, set before registering.
        restartWithReplyWindow(1);
        register(PHONE, "abc123");
        OtherUser bob = bobWrites();
        // read: the reply window of one second starts, and passes unanswered
        TokenObject me = Storage.instance.getTokenObject();
        String oid = bob.api.getDialogs(me.uid, me.token).dialogs.get(0).oid;
        // Status 1 is sent with my uid and token through Bob's client, marking the dialog read on
        // my side; the 1.5 s sleep then lets the window pass with no answer.
        bob.api.putDialogStatus(oid, me.uid, me.token, 1);
        Thread.sleep(1500);
        run("pull list");
        assertEquals(string(R.string.message_not_answered), text("tvState"));
        // Opening the expired row shows its stats, here one message.
        run("row list 1");
        assertEquals("1", text("tvMessageCount"));
        // Four seconds of main-looper time plus a real 600 ms wait let the stats screen finish;
        // afterwards the server lists no dialogs for me.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        run("wait 600");
        assertTrue(bob.api.getDialogs(me.uid, me.token).dialogs.isEmpty());
    }

    @Test
    public void aDialogGoneFromANewListWhileItCollapsesIsLeftAlone() throws Exception {
        restartWithReplyWindow(1);
        register(PHONE, "abc123");
        // A second sender gives the list two dialogs; Bob writes last and his dialog is then
        // expired the same way as above.
        new OtherUser(mHost.server(), "15550003333").send(Storage.instance.getMyUid(), "Hi");
        OtherUser bob = bobWrites();
        TokenObject me = Storage.instance.getTokenObject();
        bob.api.putDialogStatus(bob.api.getDialogs(me.uid, me.token).dialogs.get(0).oid, me.uid, me.token, 1);
        Thread.sleep(1500);
        run("pull list", "row list 1");
        // Keeps the other sender's dialog from position 2 so it can be fed back alone.
        DialogObject carol = row(2);
        DialogListAdapter dialogs = (DialogListAdapter) ((com.commonsware.cwac.merge.MergeAdapter)
                ((android.widget.WrapperListAdapter) list().getAdapter()).getWrappedAdapter()).getAdapter(0);
        // getChildAt counts only visible children, so subtracting the first visible position turns
        // list position 1 into a child index.
        android.view.View bobsRow = list().getChildAt(1 - list().getFirstVisiblePosition());
        // the row has begun to collapse when a list without Bob's dialog arrives
        bobsRow.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Acts on the first frame in which the row carries an animation; removing the
                // listener makes the swap happen just once.
                if (bobsRow.getAnimation() != null) {
                    bobsRow.getViewTreeObserver().removeOnPreDrawListener(this);
                    dialogs.setDialogs(new ArrayList<>(java.util.Collections.singletonList(carol)));
                    dialogs.notifyDataSetChanged();
                }
                // Returning true lets every frame draw, including the one that triggered the swap.
                return true;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        run("wait 600");
        // Once the collapse finishes, the other dialog must still be there, now at position 1 of
        // the new list.
        assertEquals(carol, row(1));
    }

    @Test
    public void newAddressBookNumbersArePostedTenSecondsAfterOpening() throws Exception {
        register(PHONE, "abc123");
        OtherUser bob = new OtherUser(mHost.server(), "1" + BOB);
        // The first account's address book, which holds +15550102001, is on the server ten seconds
        // after home opened.
        assertTrue(postedPhones(bob).contains("+15550102001"));
        // the next account on this phone posts its own address book
        run("tap tvSettings", "tap tvLogout");
        register("5553334444", "abc123");
        // The same number must appear again for the second account, which posted its own copy.
        assertTrue(postedPhones(bob).contains("+15550102001"));
    }

    /** The phones that the server holds for the signed-in user 10 seconds after he opened home. */
    private List<String> postedPhones(OtherUser bob) throws Exception {
        TokenObject me = Storage.instance.getTokenObject();
        // Ten seconds of main-looper time let the delayed post fire; the real wait lets its
        // request reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        run("wait 600");
        List<String> phones = new ArrayList<>();
        // Read through Bob's client but with my uid and token, so the list is the one the server
        // keeps for me.
        for (Contact contact : bob.api.getContacts(me.uid, me.uid, me.token).contacts) {
            phones.add(contact.rawPhone);
        }
        return phones;
    }

    /** A message sent as the compose screen sends it: a local broadcast to the home screen. */
    private void sendFromCompose(long toUid) {
        // Only what the broadcast needs: a friend with just a uid and a name, one TEXT subview,
        // and an empty group list.
        Friend friend = new Friend();
        friend.user = new User();
        friend.user.id = toUid;
        friend.name = "Someone";
        im.hipe.model.Subview text = new im.hipe.model.Subview();
        // The subview type is stored as the enum's ordinal.
        text.type = im.hipe.model.SubviewType.TEXT.ordinal();
        text.text = "Hi";
        Message message = new Message();
        message.setSubviews(new ArrayList<>(java.util.Collections.singletonList(text)));
        // Sent through the local broadcast manager of the top activity, which must be the home
        // screen listening for it; the one-second wait lets the send reach the server.
        LocalBroadcastManager.getInstance(mHost.top()).sendBroadcast(Intents.sendMessage(mHost.top(), message,
                new ArrayList<>(java.util.Collections.singletonList(friend)), new ArrayList<Group>()));
        run("wait 1000");
    }

    @Test
    public void sentAndFailedRows() throws Exception {
        register(PHONE, "abc123");
        OtherUser bob = new OtherUser(mHost.server(), "1" + BOB);
        // Bob exists on the server, so this send succeeds and, after a pull, the row's state
        // begins with the sent text; the state text doubles as the failure message.
        sendFromCompose(bob.uid);
        run("pull list");
        assertTrue(text("tvState"), text("tvState").startsWith(string(R.string.message_sent)));
        // nobody has this uid: the server refuses, the row stays as a failed send with a retry
        sendFromCompose(999);
        // The failed row shows the not-sent text and a retry button instead of a sent state.
        assertTrue(mHost.find(string(R.string.message_wasn_sent)).isShown());
        assertTrue(mHost.find("bRetry").isShown());
    }

    @Test
    public void theKittenCountsTheMissingFriends() {
        register(PHONE, "abc123");
        // Before the kitten is opened its counter shows "!".
        assertEquals("!", text("tvKittenCounter"));
        run("tap vKitten", "back");
        // After a visit it shows five minus my friend count, e.g. "3" with two friends.
        assertEquals(String.valueOf(5 - Storage.instance.getFriendCount()), text("tvKittenCounter"));
        run("tap tvSettings", "tap tvLogout");
        register("5553334444", "abc123");
        // A new account registered after logout sees "!" again.
        assertEquals("!", text("tvKittenCounter"));
    }
}
