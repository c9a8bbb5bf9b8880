/*
 * Gives a friend a new name on the server on behalf of the current user.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class RenameFriendRequest extends BaseRequest<OkResponse, Hipe> {
    private String mName;
    private long mFriendId;

    public RenameFriendRequest(long friendId, @NotNull String name) {
        super(OkResponse.class, Hipe.class);

        if (name == null) throw new IllegalArgumentException("name can't be null");

        mName = name;
        mFriendId = friendId;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        // The caller's uid from Storage fills both the first argument and the one beside the
        // token; mFriendId picks the friend to rename.
        return getService().renameFriend(uid, mFriendId, uid, token, mName);
    }
}
