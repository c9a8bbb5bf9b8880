/*
 * Deletes a group by oid for the signed-in user, reading the uid and token from Storage when the
 * request runs. The oid is checked for null when the request is built.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class DeleteGroupRequest extends BaseRequest<OkResponse, Hipe>
{
    private String mGroupOid;

    public DeleteGroupRequest(@NotNull String groupOid)
    {
        super(OkResponse.class, Hipe.class);
        if (groupOid == null)
        {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'groupOid' of im/hipe/request/DeleteGroupRequest.<init> must not be null");
        }
        mGroupOid = groupOid;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception
    {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        // deleteGroup takes uid, token, then oid, whereas deleteDialog takes the oid first.
        return getService().deleteGroup(uid, token, mGroupOid);
    }
}
