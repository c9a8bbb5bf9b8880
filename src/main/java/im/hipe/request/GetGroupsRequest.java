/*
 * Fetches the groups list and, as a side effect, gives Storage a map from each group's dialog id
 * to the group. The static getGroups lets callers that already hold a service run the same
 * fetch-and-store step without a request instance.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.Group;
import im.hipe.model.Groups;
import im.hipe.model.TokenObject;

import java.util.HashMap;
import java.util.Map;

public class GetGroupsRequest extends BaseRequest<Groups, Hipe> {
    public GetGroupsRequest() {
        super(Groups.class, Hipe.class);
    }

    @Override
    public Groups loadDataFromNetwork() throws Exception {
        return getGroups(getService());
    }

    public static Groups getGroups(Hipe service) throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        Groups groups = service.getGroups(uid, token);
        Map<String, Group> groupMap = new HashMap<>();
        for (Group group : groups.groups) {
            // A later group with the same dialog id replaces an earlier one in the map.
            groupMap.put(group.dialogId, group);
        }
        Storage.instance.setGroups(groupMap);
        return groups;
    }
}
