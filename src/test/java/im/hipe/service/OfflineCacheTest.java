/*
 * Checks that a MessageRequest written to RoboSpice's offline cache through SaveMessageRequest
 * comes back with its friends, groups and subviews intact. Storage gets a token first and the
 * SpiceManager runs on OfflineSpiceService. The save must finish before the read, so each step
 * waits on its own AtomicReference through Services.runUntil. The Listener stores whatever the
 * cache hands back so that the assertions can inspect it.
 */
package im.hipe.service;

import android.app.Application;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import im.hipe.Storage;
import im.hipe.device.Services;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;
import im.hipe.model.MessageRequest;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.model.TokenObject;
import im.hipe.model.User;
import im.hipe.request.SaveMessageRequest;

import static org.junit.Assert.assertEquals;

/**
 * A message being sent is kept in the offline cache and read back for a retry, as the dialog list
 * does it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    @Test
    public void messageRequestComesBackFromTheOfflineCache() {
        Application app = RuntimeEnvironment.getApplication();
        Storage.instance = null;
        // A fresh Storage with uid 1. The expected group id "group_1_4" below pairs this uid with
        // the friend's id 4.
        Storage.getInstance(app).setTokenObject(new TokenObject(1, "t"));
        Services.bind(app);
        SpiceManager manager = new SpiceManager(OfflineSpiceService.class);
        manager.start(app);

        Friend friend = new Friend();
        friend.user = new User();
        friend.user.id = 4;
        friend.name = "Ann";
        ArrayList<Friend> friends = new ArrayList<>();
        friends.add(friend);
        ArrayList<Group> groups = new ArrayList<>();
        // The group gets its dialogId from the friend list at construction. The assertion on
        // "group_1_4" checks that this id survives the cache round trip.
        groups.add(new Group(friends));
        Subview subview = new Subview();
        subview.url = "file:///tmp/bg.jpg";
        subview.type = SubviewType.BACKGROUND.ordinal();
        // Two equal floats. The test checks only the second one after reading back.
        subview.center = new float[]{.5f, .5f};
        ArrayList<Subview> subviews = new ArrayList<>();
        subviews.add(subview);
        Message message = new Message();
        message.setSubviews(subviews);

        SaveMessageRequest save = new SaveMessageRequest(new MessageRequest(groups, friends, message));
        // The same key is used for both the write and the read, so the read finds the request
        // saved here.
        String key = save.getCacheKey();
        final AtomicReference<MessageRequest> saved = new AtomicReference<>();
        manager.execute(save, key, 0L, new Listener(saved));
        // Waits for the save to be reported before reading, because reading first could find
        // nothing under the key.
        Services.runUntil(() -> saved.get() != null, 10000);

        final AtomicReference<MessageRequest> restored = new AtomicReference<>();
        manager.getFromCache(MessageRequest.class, key, 0L, new Listener(restored));
        Services.runUntil(() -> restored.get() != null, 10000);
        // Stopped only after both the write and the read have finished.
        manager.shouldStop();

        MessageRequest back = restored.get();
        assertEquals(4, back.getFriends().get(0).user.id);
        assertEquals("Ann", back.getFriends().get(0).name);
        assertEquals("group_1_4", back.getGroups().get(0).dialogId);
        Subview backSubview = back.getMessage().getSubviews().get(0);
        assertEquals("file:///tmp/bg.jpg", backSubview.url);
        assertEquals(SubviewType.BACKGROUND, backSubview.getSubviewType());
        // A delta of 0 means the float must come back exact, not just close.
        assertEquals(.5f, backSubview.center[1], 0f);
    }

    /**
     * Stores a successful result into the reference that the wait loop polls. Any failure is
     * raised as an AssertionError instead of being stored.
     */
    private static class Listener implements RequestListener<MessageRequest> {
        private final AtomicReference<MessageRequest> mResult;

        Listener(AtomicReference<MessageRequest> result) {
            mResult = result;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            throw new AssertionError(e);
        }

        @Override
        public void onRequestSuccess(MessageRequest result) {
            mResult.set(result);
        }
    }
}
