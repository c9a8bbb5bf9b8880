/*
 * Creates a group for a dialog, with or without a name, using the stored uid and token.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class PostGroupRequest extends BaseRequest<OkResponse, Hipe> {
    private String mName;
    private String mDialogId;

    public PostGroupRequest(String name, @NotNull String dialogId) {
        super(OkResponse.class, Hipe.class);
        mName = name;
        mDialogId = dialogId;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        // A null name selects the overload without a name parameter, so the request carries no
        // name at all.
        return (mName == null) ? getService().postGroup(uid, token, mDialogId)
                : getService().postGroup(uid, token, mName, mDialogId);
    }
}
