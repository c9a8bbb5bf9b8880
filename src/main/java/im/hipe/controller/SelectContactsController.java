package im.hipe.controller;

import com.octo.android.robospice.persistence.exception.SpiceException;

import im.hipe.activity.BaseActivity;
import im.hipe.adapter.ContactsAdapter;
import im.hipe.model.Contact;
import im.hipe.model.Friend;
import im.hipe.model.FriendList;
import im.hipe.model.Group;
import im.hipe.model.HipeException;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.PostFakeUsersRequest;

import java.util.ArrayList;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the rows selected in a ContactsAdapter into the friends and groups a message is sent to.
 * A plain phone-book contact has no account, so it is first posted to the server as a temporary
 * user; the friends the server returns for them join the selected friends before the callback.
 */
public class SelectContactsController {
    private BaseActivity mActivity;
    private SelectContactsCallback mCallback;

    public SelectContactsController(@NotNull BaseActivity activity, @NotNull SelectContactsCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Collects the selection in list order. Without plain contacts the callback runs at once (not
     * at all for an empty selection, so the screen stays); otherwise it runs after the temporary
     * users have been created, and not at all if that fails.
     */
    public void select(@NotNull ContactsAdapter adapter) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        ArrayList<Group> groups = new ArrayList<Group>();
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        for (int position : new TreeSet<Integer>(adapter.getSelectedPositions())) {
            Object item = adapter.getSelectedContact(position);
            if (item instanceof Friend) {
                friends.add((Friend) item);
            } else if (item instanceof Group) {
                groups.add((Group) item);
            } else {
                // getSelectedContact gives a new Contact carrying the chosen phone as rawPhone.
                contacts.add((Contact) item);
            }
        }

        if (contacts.isEmpty()) {
            if (!friends.isEmpty() || !groups.isEmpty()) {
                mCallback.onContactsSelected(friends, groups);
            }
        } else {
            mActivity.showProgress();
            PostFakeUsersRequest request = new PostFakeUsersRequest(contacts);
            PostFakeUsersRequestListener listener = new PostFakeUsersRequestListener(friends, groups);
            mActivity.getSpiceManager().execute(request, listener);
        }
    }

    /**
     * In group mode the adapter lists only friends, so the selected friends become the members and
     * the groups list is always empty.
     */
    public void selectForGroup(@NotNull ContactsAdapter adapter) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        for (int position : new TreeSet<Integer>(adapter.getSelectedPositions())) {
            Object item = adapter.getSelectedContact(position);
            if (item instanceof Friend) {
                friends.add((Friend) item);
            }
        }
        mCallback.onContactsSelected(friends, new ArrayList<Group>());
    }

    private final class PostFakeUsersRequestListener extends BaseRequestListener<FriendList> {
        private ArrayList<Friend> mFriends;
        private ArrayList<Group> mGroups;

        public PostFakeUsersRequestListener(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
            super(mActivity);
            mFriends = friends;
            mGroups = groups;
        }

        /**
         * Progress is hidden on every failure, including the ones that never reach handleError.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mActivity.hideProgress();
            super.onRequestFailure(spiceException);
        }

        @Override
        public boolean handleError(HipeException error) {
            return false;
        }

        @Override
        public void onRequestSuccess(FriendList friendList) {
            mActivity.hideProgress();
            mFriends.addAll(friendList.friends);
            mCallback.onContactsSelected(mFriends, mGroups);
        }
    }

    public static interface SelectContactsCallback {
        /**
         * Runs on the UI thread with the selected friends (temporary users included) and groups.
         */
        void onContactsSelected(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups);
    }
}
