/*
 * Creates a friend from a phone number and a name through the fake-user endpoint, and returns the
 * friend taken from the response wrapper. PostFakeUsersRequest reuses the static request method
 * once per contact.
 */
package im.hipe.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import im.hipe.Storage;
import im.hipe.model.Friend;
import im.hipe.model.TokenObject;

public class PostFakeUserRequest extends BaseRequest<Friend, Hipe> {
    private String mPhone;
    private String mName;

    public PostFakeUserRequest(String phone, String name) {
        super(Friend.class, Hipe.class);
        mPhone = phone;
        mName = name;
    }

    @Override
    public Friend loadDataFromNetwork() throws Exception {
        return request(getService(), mPhone, mName);
    }

    public static Friend request(Hipe service, String phone, String name) throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        // The stored uid serves as both the path user id and the authenticating uid, so the entry
        // is created under the current user.
        return service.postFakeUser(uid, uid, token, phone, name).friend;
    }

    /**
     * Wraps the response JSON. Only its "friend" field is read, and unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FriendResponse {
        @JsonProperty("friend")
        public Friend friend;
    }
}
