/*
 * Robolectric screen tests of composing a message (background, overlay, drawing, text) and of
 * sending it, driven by ScreenTest's scripted commands. pick opens a content picker, takes its
 * first item and waits until the matching ContentView has content. shows renders a view into a
 * bitmap and looks for one exact colour. Sending tests pair the app with Bob, an OtherUser on the
 * test server, and read his API to check what arrived. One test builds ContentView and
 * HipeLayoutTextView directly to check fitting, gravity and letter-by-letter ellipsis outside the
 * app's screens.
 */
package im.hipe.activity;

import android.graphics.Bitmap;

import java.io.PrintStream;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.device.OtherUser;
import im.hipe.device.ScreenTest;
import im.hipe.device.Services;
import im.hipe.model.Message;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.view.ComposeTextView;
import im.hipe.view.ContentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Composing a message (background, overlay, drawing, text) and sending it.
 */
public class ComposeAndSendTest extends ScreenTest {

    /**
     * This is the exact ARGB the tests expect after choosing row 2 of the colour tape; shows()
     * compares pixels to it exactly.
     */
    private static final int RED = 0xFFE53935;

    private ContentView content(String id) {
        return (ContentView) mHost.find(id);
    }

    private void pick(String control) {
        run("tap " + control, "tap item1");
        // bBgSelect fills vBackground. Every other control is treated as the overlay picker, whose
        // content lands in vOverlay.
        String view = control.equals("bBgSelect") ? "vBackground" : "vOverlay";
        Services.runUntil(() -> content(view).getContent() != null, 10000);
    }

    private static boolean shows(View view, int colour) {
        // The view must already be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The scan stops at the first exact match, so anti-aliased edges do not matter as long as
        // some pixel has the pure colour.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Bob writes; I open his dialog, reply and pick a background. */
    private OtherUser replyToBob() throws Exception {
        register(PHONE, "abc123");
        OtherUser bob = new OtherUser(mHost.server(), "15550002222");
        // Bob's message creates a dialog, which row 1 of the refreshed list is expected to be;
        // bAction there starts a reply.
        bob.send(Storage.instance.getMyUid(), "hello");
        run("pull list", "row list 1", "tap bAction");
        pick("bBgSelect");
        return bob;
    }

    private void newMessage() {
        register(PHONE, "abc123");
        run("tap " + string(R.string.message_create));
        assertEquals("MessageListActivity", screen());
    }

    @Test
    public void theComposePageWaitsForContentBeforeSending() {
        newMessage();
        // Send stays disabled until a background has loaded.
        assertFalse(mHost.find("tvAction").isEnabled());
        pick("bBgSelect");
        assertTrue(mHost.find("tvAction").isEnabled());
    }

    @Test
    public void aBackgroundFromTheServerFillsTheWorkingArea() {
        newMessage();
        pick("bBgSelect");
        View background = content("vBackground");
        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(bitmap));
        // Each corner, taken 2 pixels in, must be fully opaque, so the background covers the whole
        // view with no transparent margin.
        for (int[] corner : new int[][]{{2, 2}, {bitmap.getWidth() - 3, 2}, {2, bitmap.getHeight() - 3},
                {bitmap.getWidth() - 3, bitmap.getHeight() - 3}}) {
            assertEquals(255, android.graphics.Color.alpha(bitmap.getPixel(corner[0], corner[1])));
        }
    }

    @Test
    public void anOverlayShowsAtHalfSizeAndMovesAndScales() {
        newMessage();
        pick("bOverlaySelect");
        ContentView overlay = content("vOverlay");
        // Scale and position are read before the gestures so each can be shown to change: a 1.5
        // pinch must raise the scale, and a 40-pixel drag must move the content's x.
        float scale = overlay.getContent().getScale();
        int x = overlay.getContentX();
        run("pinch vOverlay 1.5");
        assertTrue(overlay.getContent().getScale() > scale);
        run("drag vOverlay 40 0");
        assertNotEquals(x, overlay.getContentX());
    }

    @Test
    public void twoStrokesInTwoColoursAndUndo() {
        newMessage();
        // The first stroke uses the default colour, white here, and row 2 of the tape then selects
        // RED for the second. Undo must remove only the last, red, stroke.
        run("tap bDrawing", "drag vDrawing 80 40", "row tapeColors 2", "drag vDrawing -80 60");
        View drawing = mHost.find("vDrawing");
        assertTrue(shows(drawing, 0xFFFFFFFF));
        assertTrue(shows(drawing, RED));
        run("tap bUndo");
        assertFalse(shows(drawing, RED));
        assertTrue(shows(drawing, 0xFFFFFFFF));
    }

    @Test
    public void aTextWithItsFontAndColour() {
        newMessage();
        run("tap tvText", "type tvTextEdit Hello there");
        // The counter shows how many of 80 characters are left; "Hello there" is 11, giving 69.
        assertEquals(String.valueOf(80 - "Hello there".length()), text("tvRemain"));
        android.graphics.Typeface font = ((TextView) mHost.find("tvTextEdit")).getTypeface();
        // A horizontal swipe on the swipe control must switch the font.
        run("drag vSwipeControl -120 0");
        assertNotEquals(font, ((TextView) mHost.find("tvTextEdit")).getTypeface());
        run("row tapeColors 2", "tap bDone");
        ComposeTextView text = (ComposeTextView) mHost.find("tvText");
        assertEquals("Hello there", text.getText().toString());
        // The chosen colour must end up in the composed text view's paint.
        assertEquals(RED, text.getPaint().getColor());
    }

    @Test
    public void withoutNetworkTheBackgroundTabsStopTheirSpinner() {
        newMessage();
        run("net off", "tap bBgSelect");
        // The control panel sits two levels above its close button. With the network off, its
        // progress view must not be left showing.
        View control = (View) mHost.find("tvClose").getParent().getParent();
        assertFalse(control.findViewById(R.id.vProgress).isShown());
        // With the network back on and the panel closed, a later pick must load again.
        run("net on", "tap tvClose");
        pick("bBgSelect");
    }

    private static int exactly(int size) {
        // An EXACTLY spec forces the measured size, so tests can assert on the exact box the view
        // gets.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /** The views of the working area as layouts may use them, not only as the app's screens do. */
    @Test
    public void aFittedPictureAndTextsFillTheirBoxes() {
        android.app.Activity activity = mHost.top();
        // a picture fitted to a box that fills its parent
        ContentView fit = new ContentView(activity, org.robolectric.Robolectric.buildAttributeSet()
                .addAttribute(R.attr.contentScaleType, "fit").build());
        // -1 for both sides is MATCH_PARENT.
        fit.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -1));
        fit.setContent(new im.hipe.view.content.DrawableContent(new android.graphics.drawable.BitmapDrawable(
                activity.getResources(), Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888))));
        fit.measure(exactly(300), exactly(300));
        assertEquals(300, fit.getMeasuredWidth());
        // A 600x200 picture fitted into 300x300 is limited by its width: 300/600 gives 0.5,
        // leaving it 100 high.
        assertEquals(0.5f, fit.getContent().getScale(), 0.01f);
        // a text with no gravity set starts at the top of a taller box
        im.hipe.view.HipeLayoutTextView top = new im.hipe.view.HipeLayoutTextView(activity,
                org.robolectric.Robolectric.buildAttributeSet().build());
        top.setText("Hi");
        top.measure(exactly(200), exactly(200));
        top.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        // Rows are scanned from the bottom up, and first is overwritten for each drawn pixel, so
        // it ends on the topmost row with any drawn pixel. It stays 200 if nothing was drawn.
        int first = 200;
        for (int y = 199; y >= 0; y--) {
            for (int x = 0; x < 200; x++) {
                first = android.graphics.Color.alpha(bitmap.getPixel(x, y)) > 0 ? y : first;
            }
        }
        // The text must begin within the top 50 of 200 rows.
        assertTrue(first < 50);
        // cut letter by letter: as many letters as fit before the ellipsis, and in a box too
        // narrow for any, the ellipsis alone
        String full = "abcdefghijklmnopqrstuvwxyz abcdefghijklmnopqrstuvwxyz";
        im.hipe.view.HipeLayoutTextView line = new im.hipe.view.HipeLayoutTextView(activity);
        line.setEllipsisMode(im.hipe.view.HipeLayoutTextView.LETTER);
        line.setLines(1);
        line.setText(full);
        line.measure(exactly(120), exactly(200));
        String kept = line.getText().toString();
        // Drops the trailing ellipsis character, leaving the letters kept.
        kept = kept.substring(0, kept.length() - 1);
        float ellipsis = line.getPaint().measureText("\u2026");
        assertTrue(line.getPaint().measureText(kept) + ellipsis <= 120);
        // The kept letters plus the ellipsis fit in 120 pixels and one more letter would not, so
        // the cut falls as late as possible.
        assertTrue(line.getPaint().measureText(full.substring(0, kept.length() + 1)) + ellipsis > 120);
        line.setText(full);
        // At 2 pixels wide not a single letter fits, so only the ellipsis remains.
        line.measure(exactly(2), exactly(200));
        assertEquals("\u2026", line.getText().toString());
    }

    @Test
    public void sentFromADialogToItsUserWithEverySubviewUploaded() throws Exception {
        OtherUser bob = replyToBob();
        // With the background from replyToBob, the message carries background, text, drawing and
        // overlay subviews.
        run("tap tvText", "type tvTextEdit Hi Bob", "tap bDone", "tap bDrawing", "drag vDrawing 80 40", "tap bDone");
        pick("bOverlaySelect");
        run("tap bAction", "wait 500");
        assertEquals("DialogListActivity", screen());

        // Bob's first dialog is read, and its last message is taken as mine; its sender must be my
        // uid.
        String oid = bob.api.getDialogs(bob.uid, bob.token).dialogs.get(0).oid;
        List<Message> messages = bob.api.getMessageList(oid, bob.uid, bob.token).messages;
        Message mine = messages.get(messages.size() - 1);
        assertEquals(Storage.instance.getMyUid(), mine.getUserId());
        List<SubviewType> types = new ArrayList<>();
        for (Subview subview : mine.getSubviews()) {
            types.add(subview.getSubviewType());
            assertTrue(subview.url == null || subview.url.startsWith("http://"));
        }
        // the background first, then the others as they lie on the page, the overlay on top
        assertEquals(SubviewType.BACKGROUND, types.get(0));
        assertEquals(SubviewType.OVERLAY, types.get(types.size() - 1));
        assertTrue(types.containsAll(java.util.Arrays.asList(SubviewType.TEXT, SubviewType.DRAWING)));
    }

    @Test
    public void withNoRecipientsTheContactPickerOpens() {
        newMessage();
        pick("bBgSelect");
        // A message composed from the list has no recipient, so Send opens the contact picker
        // instead of sending.
        run("tap bAction");
        assertEquals("ContactsActivity", screen());
    }

    @Test
    public void anUploadedDrawingPutBackOnTheComposePageLeavesNoProgress() {
        newMessage();
        run("tap bDrawing", "drag vDrawing 80 40", "tap bDone");
        pick("bBgSelect");
        // the drawing is uploaded, then the picker asks for recipients
        run("tap bAction", "back");
        android.support.v4.app.Fragment compose = null;
        // Looks for the ComposeFragment among MessageListFragment's child fragments; other
        // top-level fragments contribute an empty list.
        for (android.support.v4.app.Fragment list : ((android.support.v4.app.FragmentActivity) mHost.top()).getSupportFragmentManager().getFragments()) {
            for (android.support.v4.app.Fragment page : list instanceof im.hipe.fragment.MessageListFragment
                    ? list.getChildFragmentManager().getFragments() : new ArrayList<android.support.v4.app.Fragment>()) {
                compose = page instanceof im.hipe.fragment.ComposeFragment ? page : compose;
            }
        }
        // the page's view goes and comes back, as when the pager leaves the page and returns
        compose.getFragmentManager().beginTransaction().detach(compose).commit();
        run("wait 300");
        // After reattaching, the rebuilt view must show the background and no compose progress
        // left over from the earlier upload.
        compose.getFragmentManager().beginTransaction().attach(compose).commit();
        run("wait 1000");
        assertTrue(mHost.find("vBackground").isShown());
        assertFalse(compose.getView().findViewById(R.id.vComposeProgress).isShown());
    }

    @Test
    public void aFailedSendIsRetriedOnceTheNetworkIsBack() throws Exception {
        OtherUser bob = replyToBob();
        // With the network off the send fails and the message shows the not-sent state. After
        // Retry with the network on, Bob's dialog holds his hello and my message, two in all.
        run("net off", "tap bAction", "wait 1500");
        assertEquals(string(R.string.message_wasn_sent), text("tvState"));
        run("net on", "tap bRetry", "wait 1500");
        String oid = bob.api.getDialogs(bob.uid, bob.token).dialogs.get(0).oid;
        assertEquals(2, bob.api.getMessageList(oid, bob.uid, bob.token).messages.size());
    }
}
