/*
 * Fetches the messages of one dialog, identified by its oid, and authenticates with the uid and
 * token from the stored token object.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.MessageList;
import im.hipe.model.TokenObject;

public class GetMessageListRequest extends BaseRequest<MessageList, Hipe> {
    /**
     * This value fills the path segment of the messages endpoint rather than a query parameter.
     */
    private String mDialogOid;

    public GetMessageListRequest(String dialogOid) {
        super(MessageList.class, Hipe.class);
        mDialogOid = dialogOid;
    }

    @Override
    public MessageList loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        return getService().getMessageList(mDialogOid, uid, token);
    }
}
