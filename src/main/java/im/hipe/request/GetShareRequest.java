/*
 * Looks up shared content by its code through the share endpoint. It is the one request in this
 * group that sends no uid or token.
 */
package im.hipe.request;

import im.hipe.model.ShareResponse;

import org.jetbrains.annotations.NotNull;

public class GetShareRequest extends BaseRequest<ShareResponse, Hipe> {
    private String mCode;

    public GetShareRequest(@NotNull String code) {
        super(ShareResponse.class, Hipe.class);
        mCode = code;
    }

    @Override
    public ShareResponse loadDataFromNetwork() throws Exception {
        return getService().getShare(mCode);
    }
}
