/*
 * Robolectric tests of recipients, friends and groups: the contact picker, adding and renaming
 * friends, group creation and its members screen. Further tests cover GetContactsRequest's merge
 * of server friends with the device address book, and Group.createGroupId. Other users are
 * OtherUser objects on the test server; friend() creates one and, through its API with my token,
 * adds it as my friend under a name. The address book comes from AddressBook's static ENTRIES,
 * which one provider subclass extends while it is being read.
 */
package im.hipe.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.device.AddressBook;
import im.hipe.device.OtherUser;
import im.hipe.device.ScreenTest;
import im.hipe.model.AvailableContacts;
import im.hipe.model.Contact;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;
import im.hipe.model.SubviewType;
import im.hipe.model.TokenObject;
import im.hipe.model.User;
import im.hipe.request.GetContactsRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recipients, friends and groups: the contact picker, adding and renaming friends, groups and
 * their members screen.
 */
public class ContactsTest extends ScreenTest {

    /** Another user whom I have added under that name (as my other phone would). */
    private OtherUser friend(String phone, String name) throws Exception {
        OtherUser other = new OtherUser(mHost.server(), phone);
        TokenObject me = Storage.instance.getTokenObject();
        other.api.postFriends(me.uid, me.uid, me.token, other.uid);
        other.api.renameFriend(me.uid, other.uid, me.uid, me.token, name);
        return other;
    }

    /** A composed message waiting for its recipients: the picker is open. */
    private void composeAndSend() {
        // Refreshes the list, starts a new message, takes the first background and presses Send;
        // with no recipients yet, the picker opens.
        run("pull list", "tap New message", "tap bBgSelect", "tap item1", "tap bAction");
        assertEquals("ContactsActivity", screen());
    }

    private String lastOutside() {
        // Gives the newest intent the app sent outside as action and data, for example
        // "android.intent.action.VIEW sms:+15550102001".
        Intent intent = mHost.outside.get(mHost.outside.size() - 1);
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void aMessageGoesToAFriendAndBySmsToAnAddressBookContact() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = friend("15550003333", "Zed");
        composeAndSend();
        // nothing chosen: Send keeps the screen and the message
        run("tap tvAction");
        assertEquals("ContactsActivity", screen());
        // Zed is a registered friend, while Alice is only an address-book contact, so choosing her
        // shows the via-SMS note.
        run("row list Zed", "row list Alice Moore");
        assertTrue(mHost.find("lViaSms").isShown());
        run("tap tvAction");
        // Zed must have received the message as one dialog.
        assertEquals(1, zed.api.getDialogs(zed.uid, zed.token).dialogs.size());
        // Alice became a temporary user; the SMS app gets the link to her message
        assertEquals(Intent.ACTION_VIEW + " sms:+15550102001", lastOutside());
        assertEquals("DialogListActivity", screen());
    }

    @Test
    public void aContactWithTwoNumbersAsksWhichOne() {
        register(PHONE, "abc123");
        composeAndSend();
        run("row list Bob Stone");
        AlertDialog chooser = (AlertDialog) mHost.dialog();
        // Bob Stone has two numbers; the chooser must list both, in this order, and picking one
        // leads to the SMS hint.
        assertEquals(Arrays.asList("+15550102002", "+15550102012"), Arrays.asList(shadowOf(chooser).getItems()));
        run("tap +15550102012");
        assertTrue(mHost.find("tvSms").isShown());
    }

    @Test
    public void aContactIsAddedByHisCode() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = new OtherUser(mHost.server(), "15550003333");
        // An unknown code and a malformed one each show their own error dialog, which must be
        // dismissed with OK before the next attempt.
        run("tap Add contact", "type etContactId nobody1", "tap bAdd");
        assertEquals(string(R.string.add_contact_hipe_id_not_found), dialogMessage());
        run("tap OK", "type etContactId no!", "tap bAdd");
        assertEquals(string(R.string.add_contact_hipe_id_illegal_format), dialogMessage());
        // A valid code, submitted from the keyboard, leads on to naming the new friend.
        run("tap OK", "type etContactId " + zed.code, "send etContactId");
        assertEquals("RenameFriendActivity", screen());
        run("type etName Zed Friend", "tap bDone");
        assertEquals("DialogListActivity", screen());
        assertTrue(mHost.find("Zed Friend").isShown());
    }

    @Test
    public void aStrangerInADialogIsAddedUnderAName() throws Exception {
        register(PHONE, "abc123");
        new OtherUser(mHost.server(), "15550004444").send(Storage.instance.getMyUid(), "Hi");
        // Adding the stranger from his dialog names him, and after back the dialog header shows
        // that name.
        run("pull list", "row list 1", "tap tvAddContact", "type etContactId Carl Jones", "tap bAdd", "back");
        assertEquals("Carl Jones", text("tvName"));
    }

    @Test
    public void aFriendIsRenamed() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = friend("15550003333", "Zed");
        // Entering the code of someone who is already a friend goes to renaming him.
        run("pull list", "tap Add contact", "type etContactId " + zed.code, "tap bAdd", "type etName Zed Zimmer", "tap bDone");
        assertTrue(mHost.find("Zed Zimmer").isShown());
        // the picker, which reads the cached contacts, has the new name too
        composeAndSend();
        assertTrue(mHost.find("Zed Zimmer").isShown());
    }

    /** I create the group "Team" with Zed, send it a message and open its members screen. */
    private OtherUser teamMembersScreen() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = friend("15550003333", "Zed");
        run("pull list", "row list New group", "type etGroupName Team", "tap tvAction", "row list Zed", "tap tvAction");
        assertEquals("DialogListActivity", screen());
        assertTrue(mHost.find("Team").isShown());
        // The first message to the group opens its dialog, and lAdditionAction in that dialog
        // opens the members screen.
        run("row list Team", "tap bSend", "tap bBgSelect", "tap item1", "tap bAction", "pull list", "row list 1",
                "tap lAdditionAction");
        assertEquals("GroupUserListActivity", screen());
        return zed;
    }

    @Test
    public void aGroupIsCreatedListedRenamedAndStarred() throws Exception {
        OtherUser zed = teamMembersScreen();
        assertEquals("Team", text("tvTitle"));
        assertTrue(mHost.find(string(R.string.you)).isShown());
        assertTrue(mHost.find("Zed").isShown());
        assertTrue(mHost.find(string(R.string.group_not_opened_yet)).isShown());
        // my row, reused for Zed as the list scrolls, shows his state
        android.widget.ListView members = (android.widget.ListView) mHost.find("list");
        // Finds which of the first two rows is mine, then has the adapter build the other member's
        // row from my row's view, as a scrolling ListView recycles rows. The state text must be
        // visible on the reused row.
        int mine = ((im.hipe.model.DialogUser) members.getAdapter().getItem(0)).id == Storage.instance.getMyUid() ? 0 : 1;
        android.view.View reused = members.getAdapter().getView(1 - mine, members.getChildAt(mine), members);
        assertEquals(android.view.View.VISIBLE, reused.findViewById(R.id.tvState).getVisibility());
        TokenObject me = Storage.instance.getTokenObject();
        // The first tap unstars the group, so the server lists none; the second tap stars it
        // again, so the renamed group can be read as groups.get(0).
        run("tap ivStar");
        assertTrue(zed.api.getGroups(me.uid, me.token).groups.isEmpty());
        assertFalse(((android.widget.Checkable) mHost.find("ivStar")).isChecked());
        run("tap ivStar", "tap ivRename", "type etGroupName Dream Team", "tap tvAction");
        assertEquals("Dream Team", text("tvTitle"));
        assertEquals("Dream Team", zed.api.getGroups(me.uid, me.token).groups.get(0).name);
    }

    @Test
    public void askOnTheMembersScreenReturnsToCompose() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = friend("15550003333", "Zed");
        new OtherUser(mHost.server(), "15550004444");
        zed.send("group_1_2_3", OtherUser.subview(SubviewType.TEXT, null, "all", 0.8f, 0.1f, 0.5f, 0.5f));
        run("pull list", "row list 1", "tap lAdditionAction", "tap vAction");
        assertEquals("MessageListActivity", screen());
        assertEquals(string(R.string.send), text("tvAction"));
    }

    @Test
    public void contactsSplitIntoBestFriendsRegisteredAndTheAddressBook() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = friend("15550003333", "Zed");
        friend("15550102002", "Bob S"); // Bob Stone's first number
        TokenObject me = Storage.instance.getTokenObject();
        // Alice's number becomes a temporary user and Zed posts a message in dialog 1_2; the split
        // asserted below depends on this state.
        zed.api.postFakeUser(me.uid, me.uid, me.token, "+15550102001", "Alice Moore");
        Message message = new Message();
        message.setSubviews(new ArrayList<>(Arrays.asList(OtherUser.subview(SubviewType.TEXT, null, "hi", 0.8f, 0.1f, 0.5f, 0.5f))));
        zed.api.putDialogMessage("1_2", me.uid, me.token, new ObjectMapper().writeValueAsString(message));

        GetContactsRequest request = new GetContactsRequest(mHost.top(), me.uid);
        // The request uses Zed's API client but still asks for my uid's contacts.
        request.setService(zed.api);
        AvailableContacts contacts = request.loadDataFromNetwork();
        assertEquals("[Zed]", names(contacts.bestFriends).toString());
        assertEquals("[Bob S]", names(contacts.registered).toString());
        // the temporary user's number stays; a registered friend's number goes; no number, no row
        assertEquals("[Alice Moore, Bob Stone, Carol White, Eve Black]", names(contacts.allContacts).toString());
        // Bob Stone keeps only his second number, because the first belongs to the friend Bob S.
        assertEquals("[+15550102012]", contacts.allContacts.get(1).phones.toString());
    }

    /** The address book while a contact is being added: its number comes after the contacts were read. */
    public static class AddressBookGainingOne extends AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // split with limit -1 keeps the trailing empty field, so the entry has all five
                // columns. Fay is added only after the contacts query has run.
                ENTRIES.add("Fay New,0,0,+1 555 010 2077,".split(",", -1));
            }
            return cursor;
        }
    }

    @Test
    public void aNumberAddedWhileTheAddressBookIsReadIsLeftOut() {
        Robolectric.setupContentProvider(AddressBookGainingOne.class, ContactsContract.AUTHORITY);
        try {
            GetContactsRequest request = new GetContactsRequest(mHost.top(), 1);
            // Alice, Bob, Carol and Eve; Dan has no number, Fay's contact came too late
            assertEquals(4, request.getAddressBookContacts(new ArrayList<Friend>()).contacts.size());
        } finally {
            // ENTRIES is static, so Fay is removed again to leave the address book unchanged for
            // later tests.
            AddressBook.ENTRIES.remove(AddressBook.ENTRIES.size() - 1);
        }
    }

    private static List<String> names(List<? extends Contact> contacts) {
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.name);
        }
        return names;
    }

    @Test
    public void aGroupIdIsTheSortedUidsWithMine() {
        TokenObject me = new TokenObject();
        me.uid = 4;
        Storage.instance.setTokenObject(me);
        ArrayList<Friend> friends = new ArrayList<>();
        // The duplicate 5 and my own uid 4 are merged and sorted ascending, giving 3, 4, 5.
        for (long uid : new long[]{5, 3, 5}) {
            Friend friend = new Friend();
            friend.user = new User();
            friend.user.id = uid;
            friends.add(friend);
        }
        friends.add(new Friend()); // no user: left out
        assertEquals("group_3_4_5", Group.createGroupId(friends));
    }
}
