/*
 * Fetches the signed-in user's dialog list and calls updateStatus on each dialog in place before
 * returning, so listeners receive dialogs whose status has already been refreshed. createCacheKey
 * returns one fixed key shared by every instance.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.DialogList;
import im.hipe.model.DialogObject;
import im.hipe.model.TokenObject;

public class GetDialogListRequest extends BaseRequest<DialogList, Hipe>
{
    private static final String CACHE_KEY = "dialogListCacheKey";

    public GetDialogListRequest()
    {
        super(DialogList.class, Hipe.class);
    }

    @Override
    public DialogList loadDataFromNetwork() throws Exception
    {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        DialogList dialogList = getService().getDialogs(uid, token);

        // Runs in the background request, so status updates happen before the list reaches a
        // listener or cache.
        for (DialogObject dialog : dialogList.dialogs)
        {
            dialog.updateStatus();
        }

        return dialogList;
    }

    public String createCacheKey()
    {
        return CACHE_KEY;
    }
}
