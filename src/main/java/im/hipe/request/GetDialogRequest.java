/*
 * Fetches a single dialog by oid using the stored uid and token. It then runs checkIsAlive and
 * updateStatus on it, in that order, before returning it.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.DialogObject;
import im.hipe.model.TokenObject;

public class GetDialogRequest extends BaseRequest<DialogObject, Hipe>
{
    private String oid;

    public GetDialogRequest(String oid)
    {
        super(DialogObject.class, Hipe.class);
        this.oid = oid;
    }

    @Override
    public DialogObject loadDataFromNetwork() throws Exception
    {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        DialogObject dialog = getService().getDialog(oid, uid, token);
        // checkIsAlive runs before updateStatus.
        dialog.checkIsAlive();
        dialog.updateStatus();
        return dialog;
    }
}
