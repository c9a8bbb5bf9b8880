/*
 * Deletes the dialog with the given oid on the server, authenticated by the stored uid and token.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

public class DeleteDialogRequest extends BaseRequest<OkResponse, Hipe>
{
    private String mDialogOid;

    public DeleteDialogRequest(String dialogOid)
    {
        super(OkResponse.class, Hipe.class);
        mDialogOid = dialogOid;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception
    {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        // With no stored token, the service is never called and the request yields a null result.
        if (tokenObject == null)
        {
            return null;
        }

        long uid = tokenObject.uid;
        String token = tokenObject.token;

        return getService().deleteDialog(mDialogOid, uid, token);
    }
}
