/*
 * Calls the logout endpoint with the stored uid and token and returns the server's OkResponse. It
 * does not itself clear the stored token object.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

public class LogoutRequest extends BaseRequest<OkResponse, Hipe> {
    public LogoutRequest() {
        super(OkResponse.class, Hipe.class);
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        return getService().logout(uid, token);
    }
}
