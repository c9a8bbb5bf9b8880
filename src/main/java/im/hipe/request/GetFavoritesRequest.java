/*
 * Fetches the current user's favorites of one resource type. The uid and token come from the
 * stored token object, and the type is sent as a query parameter.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.GetFavoritesResponse;
import im.hipe.model.ResourceType;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class GetFavoritesRequest extends BaseRequest<GetFavoritesResponse, Hipe> {
    private ResourceType mType;

    public GetFavoritesRequest(@NotNull ResourceType type) {
        super(GetFavoritesResponse.class, Hipe.class);
        mType = type;
    }

    @Override
    public GetFavoritesResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        // The enum constant's name is lowercased to form the type value, so the server receives
        // the lowercase spelling of the constant.
        return getService().getFavorites(uid, token, mType.name().toLowerCase());
    }
}
