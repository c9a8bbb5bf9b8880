/*
 * Sends a new status for the current user in one dialog, identified by its oid, authenticating
 * with the uid and token held in Storage.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class PutDialogStatusRequest extends BaseRequest<OkResponse, Hipe> {

    private String mDialogOid;
    private DialogUserStatus mStatus;

    public PutDialogStatusRequest(@NotNull String dialogOid, @NotNull DialogUserStatus status) {
        super(OkResponse.class, Hipe.class);

        // Both arguments are checked up front, so a null fails at construction rather than when
        // the request runs.
        if (dialogOid == null) throw new IllegalArgumentException("dialogOid can't be null");
        if (status == null) throw new IllegalArgumentException("status can't be null");

        mDialogOid = dialogOid;
        mStatus = status;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        // The status goes over the wire as the integer from DialogUserStatus.getInt(), not as its
        // name.
        return getService().putDialogStatus(mDialogOid, uid, token, mStatus.getInt());
    }
}
