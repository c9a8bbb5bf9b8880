/*
 * Loads the friend list of the given user with the stored uid and token. It then hands Storage a
 * map that indexes those friends by their user id, and returns the list as received. Because the
 * cache key is fixed, every instance shares one cache entry whichever user id it asks for.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.Friend;
import im.hipe.model.FriendList;
import im.hipe.model.TokenObject;

import java.util.HashMap;
import java.util.Map;

public class GetFriendListRequest extends BaseRequest<FriendList, Hipe> {

    private static final String CACHE_KEY = "GetFriendListRequest_cache_key";

    private long mUserId;

    public GetFriendListRequest(long userId) {
        super(FriendList.class, Hipe.class);
        mUserId = userId;
    }

    @Override
    public FriendList loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        FriendList friendList = getService().getFriends(mUserId, uid, token);
        // The map is sized to the list length. If two friends share a user id, the later one in
        // the list overwrites the earlier.
        Map<Long, Friend> friendMap = new HashMap<Long, Friend>(friendList.friends.size());
        for (Friend friend : friendList.friends) {
            friendMap.put(friend.user.id, friend);
        }
        Storage.instance.setFriendMap(friendMap);
        return friendList;
    }

    public String createCacheKey() {
        return CACHE_KEY;
    }
}
