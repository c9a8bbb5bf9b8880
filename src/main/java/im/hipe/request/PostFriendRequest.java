/*
 * Adds a friend for the current user either by an invite code or by a numeric user id, depending
 * on which constructor built the request. It returns the friend from the response wrapper.
 */
package im.hipe.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import im.hipe.Storage;
import im.hipe.model.Friend;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class PostFriendRequest extends BaseRequest<Friend, Hipe> {
    private long mUserId;
    private String mCode;

    public PostFriendRequest(@NotNull String code) {
        super(Friend.class, Hipe.class);
        mCode = code;
    }

    public PostFriendRequest(long userId) {
        super(Friend.class, Hipe.class);
        mUserId = userId;
    }

    @Override
    public Friend loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        // A non-null code takes priority. The id constructor leaves mCode null, so the id overload
        // runs. The code constructor leaves mUserId at 0, and that value is then never sent.
        return (mCode != null) ? getService().postFriends(uid, uid, token, mCode).friend
                : getService().postFriends(uid, uid, token, mUserId).friend;
    }

    /**
     * Response wrapper whose "friend" field is the only one read; unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FriendResponse {
        @JsonProperty("friend")
        public Friend friend;
    }
}
