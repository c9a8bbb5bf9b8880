/*
 * Turns each contact into a friend by making one fake-user call per contact, in list order, and
 * wraps the results in a new FriendList. The calls run one after another, so an exception on any
 * contact stops the loop and the friends gathered so far are not returned.
 */
package im.hipe.request;

import im.hipe.model.Contact;
import im.hipe.model.Friend;
import im.hipe.model.FriendList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PostFakeUsersRequest extends BaseRequest<FriendList, Hipe> {
    private List<Contact> mContacts;

    public PostFakeUsersRequest(@NotNull List<Contact> contacts) {
        super(FriendList.class, Hipe.class);
        mContacts = contacts;
    }

    @Override
    public FriendList loadDataFromNetwork() throws Exception {
        ArrayList<Friend> friends = new ArrayList<>();
        for (Contact contact : mContacts) {
            String name = contact.name;
            // The contact's rawPhone value is what the fake-user call receives as the phone.
            String phone = contact.rawPhone;
            Friend friend = PostFakeUserRequest.request(getService(), phone, name);
            friends.add(friend);
        }
        // An empty contact list yields a FriendList with an empty friends list and makes no
        // network calls.
        FriendList list = new FriendList();
        list.friends = friends;
        return list;
    }
}
