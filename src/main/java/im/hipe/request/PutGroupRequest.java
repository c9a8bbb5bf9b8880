/*
 * Renames a group on a RoboSpice worker, using the session uid and token read from Storage when
 * the request runs.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

/**
 * Renames the group with the given object id.
 */
public class PutGroupRequest extends BaseRequest<OkResponse, Hipe> {
    private String mName;
    private String mGroupOid;

    public PutGroupRequest(String name, @NotNull String groupOid) {
        super(OkResponse.class, Hipe.class);
        mName = name;
        mGroupOid = groupOid;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        // The credentials are read here, when the request runs, rather than in the constructor, so
        // the request uses whatever session Storage holds at that moment.
        TokenObject tokenObject = Storage.instance.getTokenObject();
        return getService().putGroup(tokenObject.uid, tokenObject.token, mName, mGroupOid);
    }
}
