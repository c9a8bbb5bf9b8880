/*
 * Posts a favorites query for the current user. The query object is sent as the request body,
 * together with the stored uid and token.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.OkResponse;
import im.hipe.model.PostFavoritesQuery;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class PostFavoritesRequest extends BaseRequest<OkResponse, Hipe> {
    /**
     * The query is held as given and serialized only when the request runs, so changes made to it
     * before then are what gets sent.
     */
    private PostFavoritesQuery mQuery;

    public PostFavoritesRequest(@NotNull PostFavoritesQuery query) {
        super(OkResponse.class, Hipe.class);
        mQuery = query;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;
        return getService().postFavorites(uid, token, mQuery);
    }
}
