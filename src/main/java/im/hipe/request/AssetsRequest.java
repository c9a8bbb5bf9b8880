/*
 * Fetches the asset data for the device's current language from the service, authenticated with
 * the uid and token held in Storage. createCacheKey returns only the constant prefix, so the key
 * is the same for every language and user.
 */
package im.hipe.request;

import im.hipe.Storage;
import im.hipe.model.AssetsResponse;
import im.hipe.model.TokenObject;

import java.util.Locale;

public class AssetsRequest extends BaseRequest<AssetsResponse, Hipe>
{
    private static final String CACHE_PREFIX = "assets.";

    public AssetsRequest()
    {
        super(AssetsResponse.class, Hipe.class);
    }

    @Override
    public AssetsResponse loadDataFromNetwork() throws Exception
    {
        String language = Locale.getDefault().getLanguage();
        TokenObject tokenObject = Storage.instance.getTokenObject();
        final long uid = tokenObject.uid;
        final String token = tokenObject.token;
        return getService().assets(language, uid, token);
    }

    public String createCacheKey()
    {
        return CACHE_PREFIX;
    }
}
