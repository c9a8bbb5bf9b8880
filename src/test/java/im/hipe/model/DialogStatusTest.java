/*
 * Builds DialogObject instances from JSON shaped like the server's, calls updateStatus on each,
 * and checks the resulting status for each combination of the alive flag, the last sender, and
 * each user's expires and status. It also checks that checkIsAlive overrides the alive flag, that
 * a dialog keeps its identity across sets, copies and parcels, that a Contact survives a parcel,
 * and that the countdown colour runs from green to red. login stores a token for ME before each
 * test, so the logged-in user can be picked out of the users list as ownUser.
 */
package im.hipe.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import im.hipe.Storage;
import im.hipe.utils.DialogUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The status rules of a dialog as the server sends it (DialogObject.updateStatus, checkIsAlive),
 * the colour of its countdown, and a dialog's and a contact's identity and parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogStatusTest {

    /**
     * ME matches the token's uid, PEER is the other party in a one-to-one dialog, and OTHER makes
     * a dialog a group.
     */
    private static final long ME = 1, PEER = 2, OTHER = 3;

    @Before
    public void login() {
        Storage.instance = null;
        Storage.getInstance(RuntimeEnvironment.getApplication()).setTokenObject(new TokenObject(ME, "t"));
    }

    /**
     * expires is passed as raw JSON text, so "null" leaves the field empty and "60" or "0" set a
     * number.
     */
    private static String user(long id, String expires, int status) {
        return "{\"id\":" + id + ",\"status\":" + status + ",\"is_sclicked\":false,\"expires\":" + expires
                + ",\"last_message\":null,\"last_activity\":null}";
    }

    /**
     * last_message is left out when lastSender is null. updateStatus is called so that the tests
     * see the derived status.
     */
    private static DialogObject dialog(boolean alive, Long lastSender, String... users) throws Exception {
        String json = "{\"id\":\"x\",\"oid\":\"o\",\"is_alive\":" + alive + ",\"users\":[" + String.join(",", users) + "]"
                + (lastSender == null ? "" : ",\"last_message\":{\"user_id\":" + lastSender + ",\"created_at\":100,\"subviews\":[]}")
                + ",\"name\":null,\"isGroup\":false}";
        DialogObject dialog = new ObjectMapper().readValue(json, DialogObject.class);
        dialog.updateStatus();
        return dialog;
    }

    @Test
    public void oneToOne() throws Exception {
        // As asserted for one-to-one: when ME sent last and the peer has no expires, the status is
        // SENT; when the peer has expires 60, it is WAS_READ.
        assertEquals(DialogStatus.SENT, dialog(true, ME, user(ME, "null", 0), user(PEER, "null", 0)).status);
        assertEquals(DialogStatus.WAS_READ, dialog(true, ME, user(ME, "null", 0), user(PEER, "60", 0)).status);
        // When the peer sent last, no expires of mine gives RECEIVED, expires 60 gives NEED_REPLY,
        // and expires with my status 100 gives SENDING.
        assertEquals(DialogStatus.RECEIVED, dialog(true, PEER, user(ME, "null", 0), user(PEER, "null", 0)).status);
        assertEquals(DialogStatus.NEED_REPLY, dialog(true, PEER, user(ME, "60", 0), user(PEER, "null", 0)).status);
        assertEquals(DialogStatus.SENDING, dialog(true, PEER, user(ME, "60", 100), user(PEER, "null", 0)).status);
        // is_alive false turns the NEED_REPLY case into EXPIRED.
        assertEquals(DialogStatus.EXPIRED, dialog(false, PEER, user(ME, "60", 0), user(PEER, "null", 0)).status);
        // Without a last message, the status is NONE.
        assertEquals(DialogStatus.NONE, dialog(true, null, user(ME, "null", 0), user(PEER, "null", 0)).status);
        DialogObject dialog = dialog(true, ME, user(ME, "null", 0), user(PEER, "null", 0));
        // The peer becomes dialogUser and the user matching the token becomes ownUser.
        assertEquals(PEER, dialog.dialogUser.id);
        assertEquals(ME, dialog.ownUser.id);
        assertFalse(dialog.isGroup);
    }

    @Test
    public void group() throws Exception {
        String peerWriting = user(PEER, "60", DialogUserStatus.WRITE_TEXT.getInt());
        DialogObject dialog = dialog(true, PEER, user(ME, "60", 0), peerWriting, user(OTHER, "null", 0));
        // Three users make it a group even though the JSON says isGroup false.
        assertTrue(dialog.isGroup);
        assertEquals(DialogStatus.NEED_REPLY, dialog.status);
        // My expires of 0 turns NEED_REPLY into TIME_IS_UP.
        assertEquals(DialogStatus.TIME_IS_UP, dialog(true, PEER, user(ME, "0", 0), peerWriting, user(OTHER, "null", 0)).status);
        assertEquals(DialogStatus.RECEIVED, dialog(true, PEER, user(ME, "null", 0), peerWriting, user(OTHER, "null", 0)).status);
        // In a group where ME sent last, the peer's WRITE_TEXT status gives WAS_READ.
        assertEquals(DialogStatus.WAS_READ, dialog(true, ME, user(ME, "null", 0), peerWriting, user(OTHER, "null", 0)).status);
        // The same expires of 60 with status 0 gives SENT, unlike the one-to-one case.
        assertEquals(DialogStatus.SENT, dialog(true, ME, user(ME, "null", 0), user(PEER, "60", 0), user(OTHER, "null", 0)).status);
    }

    @Test
    public void aliveWhileSomeoneElseMayAnswer() throws Exception {
        DialogObject dialog = dialog(true, ME, user(ME, "null", 0), user(PEER, "0", 0));
        // checkIsAlive sets isAlive to false when the peer's expires is 0, even though the JSON
        // said alive.
        dialog.checkIsAlive();
        assertFalse(dialog.isAlive);
        dialog = dialog(false, ME, user(ME, "0", 0), user(PEER, "60", 0));
        // checkIsAlive sets isAlive to true while the peer still has 60, even though the JSON said
        // not alive.
        dialog.checkIsAlive();
        assertTrue(dialog.isAlive);
    }

    /** The object as another component reads it back from an intent. */
    private static <T extends Parcelable> T parcelled(T object) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(object, 0);
        // The read position is rewound to 0, because reading continues from where the write ended.
        parcel.setDataPosition(0);
        return parcel.readParcelable(object.getClass().getClassLoader());
    }

    @Test
    public void aDialogKeepsItsIdentityInSetsCopiesAndParcels() {
        DialogObject withId = new DialogObject();
        withId.oid = "o";
        withId.id = "1_2";
        DialogObject sameOid = new DialogObject();
        sameOid.oid = "o";
        // Two dialogs with the same oid count as one in a set, even though only one of them has an
        // id.
        assertEquals(1, new HashSet<>(Arrays.asList(withId, sameOid)).size());
        DialogObject contact = new DialogObject();
        contact.fakeId = "+15550102001";
        // A contact with only fakeId equals both its copy and its parcelled form.
        assertEquals(contact, new DialogObject(contact));
        assertEquals(contact, parcelled(contact));
    }

    @Test
    public void aContactPassesThroughAParcel() {
        Contact contact = new Contact();
        contact.name = "Alice Moore";
        contact.phones = new ArrayList<>(Arrays.asList("+15550102001"));
        Contact back = parcelled(contact);
        assertEquals("Alice Moore", back.name);
        assertEquals(contact.phones, back.phones);
    }

    @Test
    public void countdownColourGoesFromGreenToRed() {
        // 100 and 1 are the two ends of the countdown: at 100 green outweighs red, and at 1 red
        // outweighs green.
        int full = DialogUtils.getCountDownColor(100);
        int last = DialogUtils.getCountDownColor(1);
        assertTrue(Color.green(full) > Color.red(full));
        assertTrue(Color.red(last) > Color.green(last));
    }
}
