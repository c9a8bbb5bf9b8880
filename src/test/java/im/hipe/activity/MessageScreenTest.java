/*
 * Exercises the dialog screen. Each test has Bob, an OtherUser who is not my friend, send messages
 * built from subviews to my uid, then pulls the home list and opens row 1 to check what the screen
 * draws, which read states reach the server, how reply countdowns end and where taps lead. Read
 * state is checked from Bob's side by meAsBobSeesIt, which finds my entry among the users of Bob's
 * first dialog; the tests expect status 1 once a page is read and 0 while it is not. Countdown
 * tests call restartWithReplyWindow before registering and wait in real time, because the
 * countdown reads the wall clock.
 */
package im.hipe.activity;

import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.device.OtherUser;
import im.hipe.device.ScreenTest;
import im.hipe.device.Services;
import im.hipe.model.DialogUser;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.view.ContentView;

import static im.hipe.device.OtherUser.subview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The dialog screen: a dialog opened from the home screen and its messages.
 */
public class MessageScreenTest extends ScreenTest {

    /**
     * Set by bobSendsAndIOpen or directly by a test; meAsBobSeesIt needs it set.
     */
    private OtherUser mBob;

    /** Registers, lets Bob (not a friend) send these messages, and opens his dialog. */
    private void bobSendsAndIOpen(Subview... messages) throws Exception {
        register(PHONE, "abc123");
        mBob = new OtherUser(mHost.server(), "15550002222");
        for (Subview message : messages) {
            mBob.send(Storage.instance.getMyUid(), message);
        }
        run("pull list", "row list 1");
        assertEquals("MessageListActivity", screen());
    }

    private static Subview words(String text) {
        // A TEXT subview with the same layout values in every test here.
        return subview(SubviewType.TEXT, null, text, 0.8f, 0.1f, 0.5f, 0.5f);
    }

    private boolean loaded(String id) {
        // True once the content view under that id holds content; tests poll it to wait for
        // pictures.
        return ((ContentView) mHost.find(id)).getContent() != null;
    }

    private DialogUser meAsBobSeesIt() throws Exception {
        for (DialogUser user : mBob.api.getDialogs(mBob.uid, mBob.token).dialogs.get(0).users) {
            if (user.id == Storage.instance.getMyUid()) {
                return user;
            }
        }
        // Fails the test when my uid is not among the users of Bob's first dialog, instead of
        // returning null.
        throw new AssertionError();
    }

    @Test
    public void aMessageIsDrawnFromTheServersSubviews() throws Exception {
        register(PHONE, "abc123");
        mBob = new OtherUser(mHost.server(), "15550002222");
        File svg = new File(mHost.top().getCacheDir(), "drawing.svg");
        // A 320 px wide SVG drawing is written to the cache and uploaded as the DRAWING subview;
        // background and overlay use Bob's assets.
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"480\">"
                + "<path d=\"M40 60 L280 420\" stroke=\"#FF0000\" stroke-width=\"12\" fill=\"none\"/></svg>").getBytes());
        mBob.send(Storage.instance.getMyUid(),
                subview(SubviewType.BACKGROUND, mBob.asset(true), null, 1, 1, 0.5f, 0.5f),
                subview(SubviewType.OVERLAY, mBob.asset(false), null, 0.5f, 0.33f, 0.5f, 0.3f),
                subview(SubviewType.DRAWING, mBob.upload(svg, "image/svg+xml"), null, 1, 1, 0.5f, 0.5f),
                words("Hello from Bob"));
        run("pull list", "row list 1");
        // Waits up to 10 s for all three pictures to load before checking the text.
        Services.runUntil(() -> loaded("vBackground") && loaded("vOverlay") && loaded("vDrawing"), 10000);
        assertTrue(mHost.find("Hello from Bob").isShown());
        // at the size it was written in (30 px on a 320 px wide picture, here as wide)
        assertEquals(30f, ((im.hipe.view.ComposeTextView) mHost.find("tvText")).getTextSize(), 0.5f);
    }

    @Test
    public void pagesGoUpAndDownAndTheNewestIsRead() throws Exception {
        bobSendsAndIOpen(words("first"), words("second"));
        run("page vpMessages 0");
        assertTrue(mHost.find("first").isShown());
        // Reaching the newest page and waiting one second sends the read state, which Bob then
        // sees as status 1.
        run("page vpMessages 1", "wait 1000");
        assertTrue(mHost.find("second").isShown());
        assertEquals(1, meAsBobSeesIt().status);
    }

    @Test
    public void theNewestIsNotReadWhileItsPictureIsStillLoading() throws Exception {
        register(PHONE, "abc123");
        mBob = new OtherUser(mHost.server(), "15550002222");
        // a picture that never comes: its page keeps its spinner
        String gone = mBob.asset(true).replace("/asset_", "/gone_");
        mBob.send(Storage.instance.getMyUid(), subview(SubviewType.BACKGROUND, gone, null, 1, 1, 0.5f, 0.5f), words("see"));
        run("pull list", "row list 1", "wait 1000");
        assertTrue(mHost.find("progressBar").isShown());
        // The newest page is still showing its spinner, so no read state is sent and Bob still
        // sees status 0.
        assertEquals(0, meAsBobSeesIt().status);
    }

    @Test
    public void aReadStateForTheComposePageOrAGonePageIsNoCrash() throws Exception {
        bobSendsAndIOpen(words("1"), words("2"), words("3"), words("4"));
        im.hipe.adapter.MessagesAdapter pages = (im.hipe.adapter.MessagesAdapter) ((ViewPager) mHost.find("vpMessages")).getAdapter();
        run("page vpMessages 3");
        // The compose page holds no message, so trying to mark it read returns false instead of
        // crashing.
        assertFalse(pages.trySendStatusWasRead(pages.getComposePosition()));
        // pages 2 to 4 are destroyed on the way up
        run("page vpMessages 0");
        // Page 3 was destroyed by the scroll back to 0, so it also returns false; returning to it
        // afterwards still sends the read state.
        assertFalse(pages.trySendStatusWasRead(3));
        run("page vpMessages 3", "wait 500");
        assertEquals(1, meAsBobSeesIt().status);
    }

    @Test
    public void theReplyCountdownEndsInTimeIsUp() throws Exception {
        restartWithReplyWindow(3);
        bobSendsAndIOpen(words("quick"));
        // read now: the window runs at once, on this screen and on the home row, with no pull
        run("wait 500");
        // The time-left label shows on the dialog screen, and after back also on the home row.
        assertTrue(mHost.find("tvTimeLeft").isShown());
        run("back");
        assertTrue(mHost.find("tvTimeLeft").isShown());
        run("row list 1");
        // the countdown reads the wall clock: real seconds pass
        run("wait 3500");
        // time is up: on the action button, or over the screen once the dialog has expired
        assertTrue(text("tvAction").equals(string(R.string.compose_time_is_up1))
                || mHost.top().findViewById(R.id.lTimeIsUp).isShown());
    }

    @Test
    public void aMemberCountdownThatRanOutLetsMyOwnTick() throws Exception {
        restartWithReplyWindow(3);
        register(PHONE, "abc123");
        OtherUser zed = new OtherUser(mHost.server(), "15550003333");
        OtherUser yan = new OtherUser(mHost.server(), "15550004444");
        zed.send("group_1_2_3", words("all"));
        // Compose steps: action, background select, the first item, action again to send; then a
        // 500 ms wait.
        run("pull list", "row list 1", "tap bAction", "tap bBgSelect", "tap item1", "tap bAction", "wait 500");
        // Yan reads my answer in the open group: her countdown runs out there, Zed's has not begun
        yan.api.putDialogStatus("group_1_2_3", yan.uid, yan.token, 1);
        // Nine seconds run well past the three-second window while the group stays open.
        run("pull list", "row list 1", "wait 9000");
        // Zed writes again: my own countdown runs on this screen to its end
        zed.send("group_1_2_3", words("again"));
        run("wait 5500");
        assertTrue(text("tvAction").equals(string(R.string.compose_time_is_up1))
                || mHost.top().findViewById(R.id.lTimeIsUp).isShown());
    }

    @Test
    public void closeShowsTheOtherNewDialogsAndFinishes() throws Exception {
        register(PHONE, "abc123");
        mBob = new OtherUser(mHost.server(), "15550002222");
        mBob.send(Storage.instance.getMyUid(), "from Bob");
        new OtherUser(mHost.server(), "15550003333").send(Storage.instance.getMyUid(), "from Carol");
        run("pull list", "row list 1");
        // Two new dialogs: opening Bob's leaves one other, shown as 1 on the close button.
        assertEquals("1", text("tvClose"));
        run("tap bClose");
        assertEquals("DialogListActivity", screen());
    }

    @Test
    public void aStrangersMessageOffersToAddHim() throws Exception {
        bobSendsAndIOpen(words("who am I?"));
        run("tap tvAddContact");
        assertEquals("AddContactActivity", screen());
        // The add-contact screen gets Bob's uid under EXTRA_USER_ID; -1 is only the fallback for a
        // missing extra.
        assertEquals(mBob.uid, mHost.top().getIntent().getLongExtra("EXTRA_USER_ID", -1));
    }

    @Test
    public void aLinkOpensItsScreenOrSaysComingSoon() throws Exception {
        bobSendsAndIOpen(words("read already"));
        String picture = mBob.asset(false);
        Subview unknown = subview(SubviewType.OVERLAY, picture, null, 0.5f, 0.5f, 0.5f, 0.5f);
        unknown.link = "hipe://lottery";
        Subview settings = words("to settings");
        // One link of an unknown hipe scheme on an overlay, and the "settings" link on a text.
        settings.link = "settings";
        mBob.send(Storage.instance.getMyUid(), unknown);
        mBob.send(Storage.instance.getMyUid(), settings);
        // Back and pull so the two new messages become pages 1 and 2 after the first one.
        run("back", "pull list", "row list 1", "page vpMessages 1");
        Services.runUntil(() -> loaded("vOverlay"), 10000);
        run("tap vOverlay");
        assertEquals(string(R.string.message_coming_soon), dialogMessage());
        // closed with the Back key instead of OK: the next tap shows it again
        mHost.dialog().onBackPressed();
        run("wait 100", "tap vOverlay");
        assertEquals(string(R.string.message_coming_soon), dialogMessage());
        // OK closes the dialog; on page 2, tapping the text follows the settings link.
        run("tap OK", "page vpMessages 2", "tap tvText");
        assertEquals("SettingsActivity", screen());
    }

    @Test
    public void theShareButtonOpensTheSideMenu() throws Exception {
        bobSendsAndIOpen(words("share me"));
        android.view.View menu = mHost.top().findViewById(R.id.shareFrame);
        // The share frame starts hidden; the background tap shows the controls, and the share
        // button then opens the frame.
        assertFalse(menu.isShown());
        run("tap vBackground", "tap ivShareAndForward");
        assertTrue(menu.isShown());
    }
}
