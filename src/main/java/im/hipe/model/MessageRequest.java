package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import im.hipe.Storage;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A message waiting to be sent, with its recipients. Kept in the offline cache until the send
 * succeeds, so that a failed send can be retried.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageRequest {
    @JsonProperty("groups")
    private List<Group> mGroups;
    @JsonProperty("friends")
    private List<Friend> mFriends;
    @JsonProperty("message")
    private Message mMessage;

    public MessageRequest() { }

    public MessageRequest(List<Group> groups, List<Friend> friends, Message message) {
        mGroups = groups;
        mFriends = friends;
        mMessage = message;
    }

    /**
     * Id of the one-to-one dialog between the current user and this friend: the two uids, the
     * smaller first, joined by "_". Example: my uid 7 and friend 3 give "3_7". The server uses
     * the same rule.
     */
    @NotNull
    public static String createDialogId(long friendUid) {
        long myUid = Storage.instance.getMyUid();
        return Math.min(myUid, friendUid) + "_" + Math.max(myUid, friendUid);
    }

    /**
     * Id of the group dialog of these friends and the current user; the same as
     * Group.createGroupId.
     */
    @NotNull
    public static String createGroupDialogId(@NotNull List<Friend> friends) {
        return Group.createGroupId(new ArrayList<Friend>(friends));
    }

    @JsonIgnore
    public List<Friend> getFriends() {
        return mFriends;
    }

    @JsonIgnore
    public List<Group> getGroups() {
        return mGroups;
    }

    @JsonIgnore
    public Message getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "MessageRequest{friends=" + (mFriends == null ? "null" : String.valueOf(mFriends.size()))
                + ", groups=" + (mGroups == null ? "null" : String.valueOf(mGroups.size()))
                + ", message=" + mMessage + "}";
    }
}
