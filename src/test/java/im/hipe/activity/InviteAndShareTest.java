/*
 * Checks the invite screen and the dialog screen's share menu by inspecting the intents the app
 * hands to other apps, which the host records in mHost.outside in order. Invite tests read the
 * ShareContactsAdapter rows behind the sticky-header list; share tests first go through
 * openShareMenu, which has Bob write and opens the share menu of his dialog. One test appends two
 * entries to the shared AddressBook.ENTRIES and removes them again in a finally block, so the
 * other tests keep the five entries they count on. Tests that compare numbers rely on the phones
 * in those entries.
 */
package im.hipe.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.adapter.ShareContactsAdapter;
import im.hipe.device.AddressBook;
import im.hipe.device.OtherUser;
import im.hipe.device.ScreenTest;
import im.hipe.view.text.TextColorSpan;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Inviting friends from the address book and to other apps, and sharing or forwarding a message
 * from the dialog screen's share menu.
 */
public class InviteAndShareTest extends ScreenTest {

    private Intent outside(int fromEnd) {
        // fromEnd 1 is the newest recorded intent, 2 the one before it.
        return mHost.outside.get(mHost.outside.size() - fromEnd);
    }

    private ShareContactsAdapter inviteRows() {
        // The adapter behind the sticky-header list, holding the suggested rows first and then all
        // contacts.
        return (ShareContactsAdapter) ((StickyListHeadersListView) mHost.find("list")).getAdapter();
    }

    @Test
    public void inviteSendsToTheSuggestedAndSelectAllTakesEachContactOnce() {
        register(PHONE, "abc123");
        run("tap tvInviteFriends");
        String code = Storage.instance.getCurrentUser().code;
        Spanned description = (Spanned) ((android.widget.TextView) mHost.find("tvDescription")).getText();
        // The description marks the user's code with a TextColorSpan; the span's range must cover
        // exactly that code.
        TextColorSpan span = description.getSpans(0, description.length(), TextColorSpan.class)[0];
        assertEquals(code, description.subSequence(description.getSpanStart(span), description.getSpanEnd(span)).toString());
        // all five entries are suggested, and listed again under all contacts
        assertEquals(10, inviteRows().getCount());
        assertEquals("Send (5)", text("tvSend"));
        run("tap tvSelectAll");
        // Select all toggles: with all five selected, the first tap clears them to 0 and the
        // second brings back 5.
        assertEquals("Send (0)", text("tvSend"));
        run("tap tvSelectAll");
        assertEquals("Send (5)", text("tvSend"));
        run("tap tvSend");
        // Send fires two intents: the newest is a chooser wrapping an email to the single address
        // entry.
        Intent email = outside(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"dan@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent sms = outside(2);
        // The one before is an SMS whose URI lists four phones separated by commas, with the code
        // in its body.
        List<String> phones = Arrays.asList(sms.getData().getSchemeSpecificPart().trim().split(","));
        assertEquals(4, phones.size());
        assertTrue(phones.containsAll(Arrays.asList("+15550102001", "+15550102002", "+79990102003", "+442079460004")));
        assertTrue(sms.getStringExtra("sms_body").contains(code));
    }

    @Test
    public void suggestionsAreStarredFirstThenMostContactedAndFriendsAreLeftOut() throws Exception {
        // A split limit of -1 keeps the trailing empty field. The two entries differ in their
        // third field, 50 against 0; the expected order puts Zed among the suggestions and leaves
        // Yan out.
        AddressBook.ENTRIES.add("Zed Most,0,50,+1 555 010 2099,".split(",", -1));
        AddressBook.ENTRIES.add("Yan Least,0,0,+1 555 010 2098,".split(",", -1));
        try {
            OtherUser carol = new OtherUser(mHost.server(), "79990102003");
            register(PHONE, "abc123");
            long me = Storage.instance.getMyUid();
            // Carol's friendship is posted with my uid and token, so her number drops out of the
            // suggestions.
            carol.api.postFriends(me, me, Storage.instance.getTokenObject().token, carol.uid);
            run("tap tvInviteFriends");
            List<String> suggested = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                suggested.add(inviteRows().getItem(i).name);
            }
            assertEquals(Arrays.asList("Alice Moore", "Dan Brown", "Zed Most", "Bob Stone", "Eve Black"), suggested);
            // Seven entries minus Carol leave six contacts: five suggested plus all six listed
            // again make 11 rows.
            assertEquals(11, inviteRows().getCount());
        } finally {
            // Removes the two appended entries from the end, even when an assertion failed.
            AddressBook.ENTRIES.remove(AddressBook.ENTRIES.size() - 1);
            AddressBook.ENTRIES.remove(AddressBook.ENTRIES.size() - 1);
        }
    }

    @Test
    public void aSocialTileSendsThePromoPictureToItsApp() {
        register(PHONE, "abc123");
        run("tap tvInviteFriends", "tap VK");
        Intent intent = outside(1);
        // The VK tile names the target activity explicitly; its text carries the code and
        // EXTRA_STREAM points to a non-empty promo_en.jpg.
        assertEquals("com.vkontakte.android/.SendActivity", intent.getComponent().flattenToShortString());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(Storage.instance.getCurrentUser().code));
        File promo = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(promo.getName().equals("promo_en.jpg") && promo.length() > 0);
    }

    @Test
    public void theFacebookTileHoldsOneControllerAfterTheScreenIsRecreated() {
        register(PHONE, "abc123");
        run("tap tvInviteFriends");
        // a configuration change: the manager restores the controller and the tape makes its frame again
        mHost.top().recreate();
        run("wait 500");
        int controllers = 0;
        for (Object fragment : ((android.support.v4.app.FragmentActivity) mHost.top()).getSupportFragmentManager().getFragments()) {
            controllers += fragment instanceof im.hipe.controller.InviteFacebookController ? 1 : 0;
        }
        assertEquals(1, controllers);
    }

    @Test
    public void theFacebookTileLogsInThroughTheSdk() {
        register(PHONE, "abc123");
        run("tap tvInviteFriends", "tap Facebook");
        // The tap opens the SDK's login activity, and the active session uses the app id from
        // resources.
        assertEquals("LoginActivity", screen());
        Session session = Session.getActiveSession();
        assertEquals(string(R.string.facebook_app_id), session.getApplicationId());
        run("back");
        assertEquals("InviteActivity", screen());
        // Backing out of login leaves the session in CLOSED_LOGIN_FAILED and returns to the invite
        // screen.
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, session.getState());
    }

    /** Bob sends me a message and I open its share menu; the friend, if any, is mine first. */
    private OtherUser openShareMenu(OtherUser friend) throws Exception {
        // Registers first, so the friend link below can use my new uid and token; the friend's
        // client posts the friendship for me.
        register(PHONE, "abc123");
        long me = Storage.instance.getMyUid();
        if (friend != null) {
            friend.api.postFriends(me, me, Storage.instance.getTokenObject().token, friend.uid);
        }
        OtherUser bob = new OtherUser(mHost.server(), "15550002222");
        bob.send(me, "share me");
        // Opens Bob's dialog; tapping the background brings up the controls before the share
        // button can be tapped.
        run("pull list", "row list 1", "tap vBackground", "tap ivShareAndForward");
        return bob;
    }

    @Test
    public void aFriendPickedInTheShareMenuGetsTheMessageForwarded() throws Exception {
        OtherUser carol = new OtherUser(mHost.server(), "79990102003");
        OtherUser bob = openShareMenu(carol);
        // With nobody picked, the send button reads close.
        assertEquals(string(R.string.close), text("tvSend"));
        // Picking row 1 (Carol) and sending forwards Bob's message and returns to the home screen.
        run("row list 1", "tap tvSend", "wait 1000");
        assertEquals("DialogListActivity", screen());
        im.hipe.model.Message forwarded = carol.api.getDialogs(carol.uid, carol.token).dialogs.get(0).lastMessage;
        // Carol's newest dialog message names Bob as the user it was forwarded from.
        assertEquals(bob.uid, forwarded.getForwardUser().id);
        // Bob is no friend of mine: the forward names him as the dialog does
        assertEquals(string(R.string.message_mysterious_user), forwarded.getForwardUser().name);
    }

    @Test
    public void aGroupStarredWhileTheShareMenuHasNoContactsYet() throws Exception {
        register(PHONE, "abc123");
        OtherUser zed = new OtherUser(mHost.server(), "15550003333");
        new OtherUser(mHost.server(), "15550004444");
        // Zed writes to a group id, not to my uid; a second user is created before the send.
        zed.send("group_1_2_3", OtherUser.subview(im.hipe.model.SubviewType.TEXT, null, "all", 0.8f, 0.1f, 0.5f, 0.5f));
        // the dialog opens offline: its share menu gets no contacts
        run("pull list", "net off", "row list 1", "net on", "tap lAdditionAction", "tap ivStar", "back");
        // Starring the group and going back must leave the dialog screen on top.
        assertEquals("MessageListActivity", screen());
    }

    @Test
    public void copyPutsTheShareLinkOnTheClipboardAndVkGetsThePreview() throws Exception {
        openShareMenu(null);
        // The tape is dragged 300 px left to reach the copy tile.
        run("drag tapeView -300 0", "tap Copy link");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The share code is the link's last path segment; the expected link is rebuilt from the
        // share_link resource with that code.
        String code = link.substring(link.lastIndexOf('/') + 1);
        assertEquals(string(R.string.share_link, code), link);
        // the server keeps the message with the preview uploaded before it: a JPEG
        JsonNode share = new ObjectMapper().readTree(new URL(mHost.server().getBaseUrl() + "/share/" + code + "/"));
        assertEquals("share me", share.path("message").path("subviews").get(0).path("text").asText());
        try (InputStream preview = new URL(share.path("preview").asText()).openStream()) {
            // 0xFF then 0xD8 is the start-of-image marker that opens every JPEG file.
            assertEquals(0xFF, preview.read());
            assertEquals(0xD8, preview.read());
        }
        run("tap VK");
        Intent vk = outside(1);
        // VK's text contains the share link with an empty code, i.e. its fixed prefix.
        assertTrue(vk.getStringExtra(Intent.EXTRA_TEXT).contains(string(R.string.share_link, "")));
        File picture = new File(((Uri) vk.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The picture handed to VK is a non-empty file whose name starts with "share_".
        assertTrue(picture.getName().startsWith("share_") && picture.length() > 0);
    }
}
