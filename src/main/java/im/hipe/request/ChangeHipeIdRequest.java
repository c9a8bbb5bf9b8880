/*
 * Submits a new Hipe id for the signed-in user and returns the service's OkResponse. The uid and
 * token are read from Storage when the request runs, not when it is built.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class ChangeHipeIdRequest extends BaseRequest<OkResponse, Hipe>
{
    private String mHipeId;

    public ChangeHipeIdRequest(@NotNull String hipeId)
    {
        super(OkResponse.class, Hipe.class);
        if (hipeId == null)
        {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'hipeId' of im/hipe/request/ChangeHipeIdRequest.<init> must not be null");
        }

        mHipeId = hipeId;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception
    {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        String token = tokenObject.token;
        long uid = tokenObject.uid;
        // The stored uid is passed as both of the first two arguments, followed by the token and
        // then the new id.
        return getService().changeHipeId(uid, uid, token, mHipeId);
    }
}
