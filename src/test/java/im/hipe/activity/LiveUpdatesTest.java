package im.hipe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.device.OtherUser;
import im.hipe.device.ScreenTest;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogUserStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Live updates: what another user does reaches the open screens through event polling, without a
 * refresh.
 */
public class LiveUpdatesTest extends ScreenTest {

    /** Lets the app run until the condition holds (30 s at the most). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++) {
            run("wait 500");
        }
        assertTrue(condition.call());
    }

    private DialogObject firstRow() {
        return (DialogObject) ((PullToRefreshListView) mHost.find("list")).getRefreshableView().getItemAtPosition(1);
    }

    /** The text of the message page on screen. */
    private String page() {
        return ((im.hipe.view.ComposeTextView) mHost.find("tvText")).getText().toString();
    }

    /** Registers; Bob (not a friend) writes "Hello", and his row appears on the home screen by itself. */
    private OtherUser bobWritesHello() throws Exception {
        register(PHONE, "abc123");
        OtherUser bob = new OtherUser(mHost.server(), "15550002222");
        bob.send(Storage.instance.getMyUid(), "Hello");
        waitFor(() -> text("tvName").equals(string(R.string.message_mysterious_user)));
        return bob;
    }

    @Test
    public void anotherUsersMessagesAppearOnTheHomeScreen() throws Exception {
        OtherUser bob = bobWritesHello();
        assertEquals(1, firstRow().messageCount);
        bob.send(Storage.instance.getMyUid(), "Again");
        waitFor(() -> firstRow().messageCount == 2);
        assertEquals("1_" + bob.uid, firstRow().id);
    }

    @Test
    public void aNewMessageOnTheOpenDialogIsANewPageWithTheBanner() throws Exception {
        OtherUser bob = bobWritesHello();
        run("row list 1");
        assertEquals("Hello", page());
        // the banner, as the dialog screen has taken the event in (the reload that follows moves
        // the pager to the newest message, which hides it)
        final boolean[] banner = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                banner[0] |= mHost.top().findViewById(R.id.lNewMessage).isShown();
            }
        }, new IntentFilter("ACTION_DIALOG_UPDATED"));
        bob.send(Storage.instance.getMyUid(), "Again");
        waitFor(() -> page().equals("Again"));
        assertTrue(banner[0]);
        // Bob's status changes: the state line says so, and no page is added
        int pages = ((ViewPager) mHost.find("vpMessages")).getAdapter().getCount();
        bob.api.putDialogStatus("1_" + bob.uid, bob.uid, bob.token, DialogUserStatus.THINKING.getInt());
        TextView state = (TextView) mHost.top().findViewById(R.id.tvState);
        waitFor(() -> state.isShown() && state.getText().toString().equals(string(R.string.message_answering_thinking)));
        assertEquals(pages, ((ViewPager) mHost.find("vpMessages")).getAdapter().getCount());
    }
}
